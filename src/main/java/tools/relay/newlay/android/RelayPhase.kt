package tools.relay.newlay.android

/** Observable engine lifecycle; polled by the activity, published by the service. */
enum class RelayPhase { STOPPED, STARTING, RUNNING, STOPPING, ERROR }
