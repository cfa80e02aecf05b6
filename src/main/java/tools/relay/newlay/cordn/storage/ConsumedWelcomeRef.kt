/*
 * Holds a key package reference string and a creation time; data-class equality compares both
 * fields.
 */
package tools.relay.newlay.cordn.storage

data class ConsumedWelcomeRef(
    val keyPackageReference: String,
    val createdAt: Long,
)
