package tools.relay.newlay.policy.config

/** Outcome of loading a relay configuration. */
sealed class ConfigResult {
  /**
   * A valid configuration. [warnings] are non-fatal observations.
   */
  data class Ok(val config: RelayConfig, val warnings: List<String>) : ConfigResult()

  /** Validation failed with the listed [errors]. */
  data class Invalid(val errors: List<String>) : ConfigResult()
}
