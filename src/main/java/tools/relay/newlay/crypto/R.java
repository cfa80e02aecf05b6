package tools.relay.newlay.crypto;

public final class R {
  private R() {}
}
