package tools.relay.newlay.spider;

public final class R {
  private R() {}
}
