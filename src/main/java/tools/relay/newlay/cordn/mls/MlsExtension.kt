/*
 * Holds one extension entry: a 16-bit type plus its raw, undecoded data.
 */
package tools.relay.newlay.cordn.mls

class MlsExtension(
    val extensionType: Int,
    val extensionData: ByteArray,
)
