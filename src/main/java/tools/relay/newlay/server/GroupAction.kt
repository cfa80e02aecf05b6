package tools.relay.newlay.server

/**
 * The action a caller is attempting on code-hosting data.
 *
 *  - [MODERATE]: ref pushes (which re-point, advance, or delete branches/tags).
 *
 *  - [WRITE]: ordinary content writes.
 */
enum class GroupAction { MODERATE, WRITE }
