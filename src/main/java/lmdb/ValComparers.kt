package lmdb

import java.util.Arrays

/**
 * Bitwise comparison for binary data.
 */
fun bitwiseCompare(a: Val, b: Val): Int {
    // A null left operand sorts first; if both are null this returns -1 both ways, so the order is
    // not symmetric.
    val bytesA = a.toByteArray() ?: return -1
    val bytesB = b.toByteArray() ?: return 1

    val minLength = minOf(bytesA.size, bytesB.size)

    for (i in 0 until minLength) {
        // Bytes are masked to 0..255 so 0x80 sorts after 0x7F rather than as a negative number.
        val diff = (bytesA[i].toInt() and 0xFF) - (bytesB[i].toInt() and 0xFF)
        if (diff != 0) return diff
    }

    // On a shared prefix the shorter value sorts first, e.g. [1,2] before [1,2,0].
    return bytesA.size - bytesB.size
}

/**
 * Reverse bitwise comparison.
 */
fun reverseBitwiseCompare(a: Val, b: Val): Int {
    return -bitwiseCompare(a, b)
}

/**
 * Lexicographical string comparison.
 */
fun lexicographicalStringCompare(a: Val, b: Val): Int {
    val bytesA = a.toByteArray() ?: return -1
    val bytesB = b.toByteArray() ?: return 1

    val minLength = minOf(bytesA.size, bytesB.size)

    for (i in 0 until minLength) {
        val diff = (bytesA[i].toInt() and 0xFF) - (bytesB[i].toInt() and 0xFF)
        if (diff != 0) return diff
    }

    return bytesA.size - bytesB.size
}

/**
 * Reverse lexicographical string comparison.
 */
fun reverseLexicographicalStringCompare(a: Val, b: Val): Int {
    return -lexicographicalStringCompare(a, b)
}

/**
 * Integer key comparison (for integer keys stored as byte arrays).
 */
fun integerKeyCompare(a: Val, b: Val): Int {
    val bytesA = a.toByteArray() ?: return -1
    val bytesB = b.toByteArray() ?: return 1

    // Longer values always sort after shorter ones, so [0,0,1] sorts after [0xFF,0xFF] whatever
    // the content.
    if (bytesA.size != bytesB.size) {
        return bytesA.size - bytesB.size
    }

    for (i in bytesA.indices) {
        val diff = (bytesA[i].toInt() and 0xFF) - (bytesB[i].toInt() and 0xFF)
        if (diff != 0) return diff
    }

    return 0
}

/**
 * Reverse integer key comparison.
 */
fun reverseIntegerKeyCompare(a: Val, b: Val): Int {
    return -integerKeyCompare(a, b)
}

/**
 * Length-based comparison (shorter keys first, then by content).
 */
fun lengthCompare(a: Val, b: Val): Int {
    val bytesA = a.toByteArray() ?: return -1
    val bytesB = b.toByteArray() ?: return 1

    val lengthDiff = bytesA.size - bytesB.size
    if (lengthDiff != 0) return lengthDiff

    return bitwiseCompare(a, b)
}

/**
 * Reverse length-based comparison.
 */
fun reverseLengthCompare(a: Val, b: Val): Int {
    return -lengthCompare(a, b)
}

/**
 * Length-only comparison (compare only by length, no content comparison).
 */
fun lengthOnlyCompare(a: Val, b: Val): Int {
    val bytesA = a.toByteArray() ?: return -1
    val bytesB = b.toByteArray() ?: return 1

    return bytesA.size - bytesB.size
}

/**
 * Reverse length-only comparison.
 */
fun reverseLengthOnlyCompare(a: Val, b: Val): Int {
    return -lengthOnlyCompare(a, b)
}

/**
 * Hash-based comparison.
 */
fun hashCodeCompare(a: Val, b: Val): Int {
    val bytesA = a.toByteArray() ?: return -1
    val bytesB = b.toByteArray() ?: return 1

    // The equality check comes first so identical contents always yield 0, even if hashing were to
    // differ.
    if (Arrays.equals(bytesA, bytesB)) return 0

    val hashA = Arrays.hashCode(bytesA)
    val hashB = Arrays.hashCode(bytesB)

    if (hashA != hashB) {
        // The result is compared rather than subtracted, because subtracting two Int hashes can
        // overflow and flip the sign.
        return if (hashA < hashB) -1 else 1
    }

    // If hashes are equal but content differs, fall back to bitwise comparison
    return bitwiseCompare(a, b)
}

/**
 * Reverse hash-based comparison.
 */
fun reverseHashCodeCompare(a: Val, b: Val): Int {
    return -hashCodeCompare(a, b)
}
