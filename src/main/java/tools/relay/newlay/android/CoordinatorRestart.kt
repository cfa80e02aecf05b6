package tools.relay.newlay.android

/**
 * How the running coordinator absorbed a reconfigure.
 */
enum class CoordinatorRestart {
    /** The coordinator was running and was restarted. */
    RESTARTED,

    /** The coordinator was not running. */
    NOT_RUNNING,

    /** The relay itself has to be restarted to pick up the change. */
    NEEDS_RELAY_RESTART}
