package tools.relay.newlay.workflow

/**
 * Every parse and validation failure in this package ends up as this type.
 */
class WorkflowException(
    message: String,
    /** Machine-readable error code. Null for general errors. */
    val code: String? = null,
) : Exception(message)
