package tools.relay.newlay.workflow;

public final class R {
  private R() {}
}
