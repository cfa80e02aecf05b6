package tools.relay.newlay.server;

public final class R {
  private R() {}
}
