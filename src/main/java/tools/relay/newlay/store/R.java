package tools.relay.newlay.store;

public final class R {
  private R() {}
}
