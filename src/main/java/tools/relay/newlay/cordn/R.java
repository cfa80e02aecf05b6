package tools.relay.newlay.cordn;

public final class R {
  private R() {}
}
