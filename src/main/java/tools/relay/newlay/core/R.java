package tools.relay.newlay.core;

public final class R {
  private R() {}
}
