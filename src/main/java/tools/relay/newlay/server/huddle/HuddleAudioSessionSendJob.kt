package tools.relay.newlay.server.huddle
