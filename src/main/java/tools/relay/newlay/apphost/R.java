package tools.relay.newlay.apphost;

public final class R {
  private R() {}
}
