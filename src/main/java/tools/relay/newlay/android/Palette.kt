/*
 * Holds the app's fixed colours by role, as packed ARGB ints.
 */
package tools.relay.newlay.android

/** App colours as ARGB ints. */
object Palette {
    /**
     * Literals with full alpha exceed Int range, so Kotlin types them Long; toInt() keeps the same
     * 32 bits as a negative Int.
     */
    const val BG = 0xFF0E0F13.toInt()
    const val ACCENT = 0xFF8B5CF6.toInt()
    const val ON_ACCENT = 0xFFFFFFFF.toInt()
    const val TEXT = 0xFFECEDF0.toInt()
    const val MUTED = 0xFF8B90A0.toInt()
    const val CARD = 0xFF171920.toInt()
    const val STROKE = 0xFF272A34.toInt()
    const val GOOD = 0xFF22C55E.toInt()
    const val WARN = 0xFFF59E0B.toInt()
    const val BAD = 0xFFEF4444.toInt()
}
