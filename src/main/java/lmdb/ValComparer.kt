/*
 * Lists comparer choices in pairs, each followed by its REVERSE counterpart, then four CUSTOM
 * entries that have no reverse pair.
 */
package lmdb

enum class ValComparer {
    BITWISE,
    REVERSE_BITWISE,

    LEXICOGRAPHIC_STRING,
    REVERSE_LEXICOGRAPHIC_STRING,

    INTEGER_KEY,
    REVERSE_INTEGER_KEY,

    LENGTH,
    REVERSE_LENGTH,

    LENGTH_ONLY,
    REVERSE_LENGTH_ONLY,

    HASH_CODE,
    REVERSE_HASH_CODE,

    CUSTOM_1,
    CUSTOM_2,
    CUSTOM_3,
    CUSTOM_4
}
