package tools.relay.newlay.policy

/**
 * The profile arguments are positional and many share a type, so reordering LimitProfile's
 * parameters would still compile with mismatched values.
 */
object Defaults {

    /** Step by which the proof-of-work difficulty is bumped. */
    const val POW_BUMP_STEP: Int = 8

    /** The default limit profile. */
    val profile: LimitProfile = LimitProfile(
        true,
        true,
        false,
        false,
        emptySet(),
        emptySet(),
        262_144,
        2_000,
        131_072,
        emptySet(),
        31_536_000_000L,
        900_000L,
        0,
        80,
        10,
        500,
        64,
        60,
        60,
        10_000,
        1_048_576,
        240,
        0.1,
        1.5,
    )
}
