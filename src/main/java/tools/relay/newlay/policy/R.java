package tools.relay.newlay.policy;

public final class R {
  private R() {}
}
