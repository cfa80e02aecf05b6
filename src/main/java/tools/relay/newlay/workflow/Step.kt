package tools.relay.newlay.workflow

/** A workflow step. */
class Step(
    val id: String,
    val name: String?,
    val ifExpr: String?,
    val timeoutSecs: Long?,
    val action: ActionDef,
)
