package tools.relay.newlay.server

/**
 * The workflow event kinds and the loop-guard tag.
 */
object WorkflowKinds {
    /** The workflow definition kind (`@30620`). */
    const val DEF: Int = 30620

    /** Manual-trigger request kind (`@46020`). */
    const val MANUAL_TRIGGER: Int = 46020

    /** Approval-requested kind (`@46010`). */
    const val APPROVAL_REQUESTED: Int = 46010

    /** Approval-grant kind (`@46030`). */
    const val APPROVAL_GRANT: Int = 46030

    /** Approval-deny kind (`@46031`). */
    const val APPROVAL_DENY: Int = 46031

    /** The workflow execution band (`46001..46012`). */
    val EXECUTION_RANGE: IntRange = 46001..46012

    /** NIP-09 deletion kind (`5`). */
    const val DELETE_KIND: Int = 5

    /** The `buzz:workflow` loop-guard tag. */
    const val LOOP_GUARD_TAG: String = "buzz:workflow"
}
