package tools.relay.newlay.policy.config

/**
 * Limits and quotas for Cordn blobs stored by the Blossom endpoint.
 */
data class CordnBlobSettings(
  /** Whether the Cordn MLS profile is active at all. Off = no Cordn blobs accepted. */
  val enabled: Boolean = false,
  /** Maximum size (bytes) of a single Cordn blob. */
  val maxBlobBytes: Long = DEFAULT_MAX_BLOB_BYTES,
  /** Per-uploader byte quota over *active* (still-referenced) Cordn blobs. */
  val quotaBytes: Long = DEFAULT_QUOTA_BYTES,
  /** Per-uploader count quota over active Cordn blobs. */
  val quotaBlobs: Long = DEFAULT_QUOTA_BLOBS,
  /** Relay-wide Cordn byte ceiling. */
  val totalBytes: Long = DEFAULT_TOTAL_BYTES,
  /** Idle-ref TTL in days. */
  val idleTtlDays: Long = DEFAULT_IDLE_TTL_DAYS,
  /** Per-IP upload counts per hour. */
  val ipUploadsPerHour: Long = DEFAULT_IP_UPLOADS_PER_HOUR,
  /** Per-IP uploaded byte volume per hour. */
  val ipBytesPerHour: Long = DEFAULT_IP_BYTES_PER_HOUR,
  /** Gate for the MEDIA class. */
  val allowMedia: Boolean = false,
  /** MEDIA class per-upload cap, independent of [maxBlobBytes]. */
  val mediaMaxBlobBytes: Long = DEFAULT_MEDIA_MAX_BLOB_BYTES,
  /** MEDIA class relay-wide byte ceiling. */
  val mediaTotalBytes: Long = DEFAULT_MEDIA_TOTAL_BYTES,
  /** MEDIA blob retention in days. */
  val mediaTtlDays: Long = DEFAULT_MEDIA_TTL_DAYS,
) {
  /**
   * Each byte default is a binary multiple: 8 MiB per blob, a 64 MiB quota per uploader, 10 GiB in
   * total, and 512 MiB per IP per hour.
   */
  companion object {
    const val DEFAULT_MAX_BLOB_BYTES: Long = 8L * 1024 * 1024

    const val DEFAULT_QUOTA_BYTES: Long = 64L * 1024 * 1024

    /**
     * At most 4096 active blobs per uploader, checked separately from the byte quota.
     */
    const val DEFAULT_QUOTA_BLOBS: Long = 4_096L

    const val DEFAULT_TOTAL_BYTES: Long = 10L * 1024 * 1024 * 1024

    /**
     * About six months; the media TTL default uses the same value.
     */
    const val DEFAULT_IDLE_TTL_DAYS: Long = 180L

    /**
     * 240 uploads per hour averages to 4 per minute per IP.
     */
    const val DEFAULT_IP_UPLOADS_PER_HOUR: Long = 240L

    const val DEFAULT_IP_BYTES_PER_HOUR: Long = 512L * 1024 * 1024

    /** 8 MiB. */
    const val DEFAULT_MEDIA_MAX_BLOB_BYTES: Long = 8L * 1024 * 1024

    /** 10 GiB. */
    const val DEFAULT_MEDIA_TOTAL_BYTES: Long = 10L * 1024 * 1024 * 1024

    /**
     * Matches DEFAULT_IDLE_TTL_DAYS, but it is a separate constant so the two can differ.
     */
    const val DEFAULT_MEDIA_TTL_DAYS: Long = 180L

    /** All defaults: Cordn blobs off. */
    val DISABLED: CordnBlobSettings = CordnBlobSettings()
  }
}
