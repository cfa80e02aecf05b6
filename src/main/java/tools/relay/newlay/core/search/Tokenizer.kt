package tools.relay.newlay.core.search

/**
 * Deterministic tokenizer. Rules, in order:
 *
 *  1. Unicode-normalize to NFKC.
 *  2. Lowercase (locale-independent).
 *  3. Split on every code point that is neither a letter/digit nor CJK.
 *  4. Within a segment, CJK and non-CJK code points break into separate runs.
 *  5. CJK character-pair splitting: within a contiguous CJK run, emit
 *     overlapping character pairs (bigrams, step 1); a single-char run emits
 *     that char as its own token.
 *  6. Skip short non-CJK tokens (drop length < 2 Unicode code points).
 *  7. Drop tokens longer than 64 UTF-8 bytes.
 */
object Tokenizer {
  const val VERSION: Int = 1
  private const val MAX_TOKEN_UTF8_BYTES: Int = 64

  /** Whitespace separating query words. */
  private val WHITESPACE: Regex = Regex("\\s+")
  private val EXTENSION: Regex = Regex("([A-Za-z]+):([A-Za-z0-9._-]+)")

  /**
   * Tokenize [text] into the deterministic token set (steps 1–7).
   */
  fun tokenize(text: String): Set<String> {
    val normalized = nfkcNormalize(text).lowercase()
    val tokens = LinkedHashSet<String>()

    // Accumulator for the current same-script run; flushed on any boundary.
    val run = StringBuilder()
    var runIsCjk = false
    var i = 0
    while (i < normalized.length) {
      val cp = codePointAt(normalized, i)
      // A lone surrogate falls through codePointAt as its own code unit, so it advances by one.
      val step = if (cp > 0xFFFF) 2 else 1
      val handled = isCjkCodePoint(cp)
      if (handled || isLetterOrDigitCodePoint(cp)) {
        // A script change inside one letter/digit segment ends the run, e.g. "abc中文" gives "abc"
        // and "中文" separately.
        if (run.isNotEmpty() && handled != runIsCjk) {
          flush(run, runIsCjk, tokens)
        }
        runIsCjk = handled
        appendCodePoint(run, cp)
      } else {
        // Any other code point, such as punctuation or whitespace, closes the current run;
        // flushing an empty run does nothing.
        flush(run, runIsCjk, tokens)
      }
      i += step
    }
    // Flush the last run, which otherwise ends with the input and is never closed by a separator.
    flush(run, runIsCjk, tokens)

    return tokens
  }

  private fun flush(run: StringBuilder, isCjk: Boolean, out: MutableSet<String>) {
    if (run.isEmpty()) return
    emitRun(run.toString(), isCjk, out)
    run.setLength(0)
  }

  /**
   * Tokenizes [q] for search querying.
   *
   * Returns the deterministic query-term set AND additional-filter extensions.
   * `field:value` words are lifted into [QueryTokens.extensions] as filter
   * directives, never the term set.
   */
  fun tokenizeQuery(q: String): QueryTokens {
    val lifted = ArrayList<SearchExtension>()
    val residual = StringBuilder()
    var trailingWord: String? = null
    for (raw in q.split(WHITESPACE)) {
      // Splitting a string with leading whitespace yields an empty first element, which is
      // skipped.
      if (raw.isEmpty()) continue
      val match = EXTENSION.matchEntire(raw)
      if (match != null) {
        val field = match.groupValues[1].lowercase()
        val value = match.groupValues[2]
        lifted.add(SearchExtension(field, value))
      } else {
        if (residual.isNotEmpty()) residual.append(' ')
        residual.append(raw)
        // Ordered split keeps this the LAST plaintext word — the one being
        // typed mid-stream, even when it arrived interleaved with extension
        // tokens (e.g. "preg status:freeform").
        trailingWord = raw
      }
    }

    val terms = tokenize(residual.toString())
    // Tokenized on its own, the trailing word's tokens are always among the terms, since the
    // residual is tokenized by the same rules.
    val trailing: Set<String> = trailingWord?.let { tokenize(it) } ?: emptySet()
    return QueryTokens(terms, lifted, trailing)
  }

  /**
   * Normalize a single same-script run.
   * - CJK run of length 1 → emit the char itself.
   * - CJK run of length ≥2 → overlapping pairs.
   * - Other scripts (Latin, etc.) → token whole (len ≥ 2 code points).
   *
   * The ≥2 keep rule counts Unicode code points (NOT UTF-16 units or
   * graphemes); the cap counts UTF-8 bytes.
   */
  private fun emitRun(run: String, isCjk: Boolean, out: MutableSet<String>) {
    when {
      isCjk -> {
        val cps = toCodePoints(run)
        // A single CJK char is kept even though non-CJK runs need at least two code points.
        if (cps.size == 1) {
          addIfFits(codePointToString(cps[0]), out)
        } else {
          var k = 0
          // A run of n code points yields n-1 overlapping pairs, e.g. 4 chars give 3 bigrams.
          while (k < cps.size - 1) {
            addIfFits(codePointToString(cps[k]) + codePointToString(cps[k + 1]), out)
            k++
          }
        }
      }
      // Length counts code points, so a single astral letter (two UTF-16 units) is still dropped.
      countCodePoints(run) >= 2 -> addIfFits(run, out)
    }
  }

  /** Keep a token within the deterministic UTF-8 byte cap. */
  private fun addIfFits(token: String, out: MutableSet<String>) {
    // The cap is in UTF-8 bytes: 64 ASCII letters fit, but only 21 three-byte CJK chars.
    if (token.encodeToByteArray().size <= MAX_TOKEN_UTF8_BYTES) {
      out.add(token)
    }
  }

  // ---- Surrogate / code-point helpers (astral plane correctness) ----

  private fun codePointAt(s: String, index: Int): Int {
    val high = s[index].code
    // An unpaired high surrogate, or one at the end of the string, is returned as its raw code
    // unit.
    if (high.toChar().isHighSurrogate() && index + 1 < s.length) {
      val low = s[index + 1]
      if (low.isLowSurrogate()) {
        // Standard UTF-16 decoding, e.g. D840 DC00 -> 0x20000.
        return 0x10000 + ((high - 0xD800) shl 10) + (low.code - 0xDC00)
      }
    }
    return high
  }

  private fun appendCodePoint(sb: StringBuilder, cp: Int) {
    if (cp <= 0xFFFF) {
      sb.append(cp.toChar())
    } else {
      val v = cp - 0x10000
      // Inverse of codePointAt: 0x20000 -> v=0x10000 -> D840 then DC00.
      sb.append(((v ushr 10) + 0xD800).toChar())
      sb.append(((v and 0x3FF) + 0xDC00).toChar())
    }
  }

  private fun codePointToString(cp: Int): String {
    val sb = StringBuilder(2)
    appendCodePoint(sb, cp)
    return sb.toString()
  }

  private fun toCodePoints(s: String): IntArray {
    val out = ArrayList<Int>(s.length)
    var i = 0
    while (i < s.length) {
      val cp = codePointAt(s, i)
      out.add(cp)
      i += if (cp > 0xFFFF) 2 else 1
    }
    return out.toIntArray()
  }

  private fun countCodePoints(s: String): Int {
    var count = 0
    var i = 0
    while (i < s.length) {
      val cp = codePointAt(s, i)
      count++
      i += if (cp > 0xFFFF) 2 else 1
    }
    return count
  }

  /**
   * CJK = Han (including extensions and compatibility ideographs) /
   * Hiragana / Katakana / Hangul.
   *
   * Bigram adjacency (order-sensitive): `加州大学 → [加州,州大,大学]`,
   * never reordered.
   */
  private fun isCjkCodePoint(cp: Int): Boolean =
    // Hangul Jamo
    cp in 0x1100..0x11FF ||
      // Hiragana
      cp in 0x3040..0x309F ||
      // Katakana
      cp in 0x30A0..0x30FF ||
      // Hangul Compatibility Jamo
      cp in 0x3130..0x318F ||
      // Katakana Phonetic Extensions
      cp in 0x31F0..0x31FF ||
      // CJK Unified Ideographs Extension A + unified ideographs
      cp in 0x3400..0x4DBF ||
      cp in 0x4E00..0x9FFF ||
      // Hangul Jamo Extended-A
      cp in 0xA960..0xA97F ||
      // Hangul Syllables
      cp in 0xAC00..0xD7AF ||
      // Hangul Jamo Extended-B
      cp in 0xD7B0..0xD7FF ||
      // CJK Compatibility Ideographs
      cp in 0xF900..0xFAFF ||
      // Supplementary Ideographic Plane
      cp in 0x20000..0x2FFFF ||
      // CJK Unified Ideographs Extension G
      cp in 0x30000..0x3134F
}
