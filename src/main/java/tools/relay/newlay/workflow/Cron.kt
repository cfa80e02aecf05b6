package tools.relay.newlay.workflow

/** (a / b) rounded toward negative infinity. Kotlin's `/` truncates toward
 *  zero instead, so when the operands' signs differ and there is a
 *  remainder, one is subtracted. */
internal fun floorDiv(a: Long, b: Long): Long {
    // Example: -7 / 2 truncates to -3; signs differ and -3 * 2 != -7, so the result is -4.
    val truncated = a / b
    // a xor b is negative exactly when the signs differ; a zero remainder (-6 / 2) keeps the
    // truncated value.
    return if (a xor b < 0 && truncated * b != a) truncated - 1 else truncated
}
