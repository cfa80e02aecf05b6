/*
 * Reads the native LMDB version string, splits it on dots, and builds an LmdbVersion, throwing
 * unless there are exactly three parts.
 */
package lmdb

/**
 * Get the LMDB version information.
 */
fun lmdbVersion(): LmdbVersion {
    val versionString = LmdbJna.mdb_version()
    val parts = versionString.split(".")
    if (parts.size != 3) {
        throw LmdbException("Invalid version string format: $versionString")
    }

    // A part that is not a number becomes 0, so "0.9.x" gives release 0.
    return LmdbVersion(
        major = parts[0].toIntOrNull() ?: 0,
        minor = parts[1].toIntOrNull() ?: 0,
        release = parts[2].toIntOrNull() ?: 0,
    )
}
