package tools.relay.newlay.spider
