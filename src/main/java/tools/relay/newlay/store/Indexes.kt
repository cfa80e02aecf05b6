package tools.relay.newlay.store

/**
 * Compares two byte arrays in lexicographical order over unsigned bytes, returning a
 * negative, zero, or positive value. Shorter prefix sorts first.
 */
fun compareUnsignedBytes(a: ByteArray, b: ByteArray): Int {
  val min = minOf(a.size, b.size)
  for (i in 0 until min) {
    // Masking with 0xff makes bytes unsigned, so 0x80 sorts after 0x7f rather than as -128.
    val diff = (a[i].toInt() and 0xff) - (b[i].toInt() and 0xff)
    if (diff != 0) return diff
  }
  // On equal prefixes the shorter array sorts first, so [1] < [1, 0].
  return a.size - b.size
}

/** The standard set of secondary-index maintainers. */
fun standardIndexMaintainers(dbs: Databases): List<IndexMaintainer> = listOf(
  KindIndexMaintainer(dbs), AuthorIndexMaintainer(dbs), AuthorKindIndexMaintainer(dbs),
  TagIndexMaintainer(dbs), ParamIndexMaintainer(dbs), ExpirationIndexMaintainer(dbs),
  SearchIndexMaintainer(dbs),
)
