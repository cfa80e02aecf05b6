package tools.relay.newlay.wot;

public final class R {
  private R() {}
}
