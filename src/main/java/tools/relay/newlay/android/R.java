package tools.relay.newlay.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int newlay_accent = 0x7f010000;
    public static int newlay_bg = 0x7f010001;
    public static int newlay_icon_bg = 0x7f010002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f030000;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f020000;
    public static int ic_stat_relay = 0x7f020001;
  }

  public static final class style {
    private style() {}

    public static int Theme_Newlay = 0x7f040000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f050000;
    public static int full_backup_content = 0x7f050001;
  }
}
