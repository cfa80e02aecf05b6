package tools.relay.newlay.client;

public final class R {
  private R() {}
}
