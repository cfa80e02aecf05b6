package tools.relay.newlay.core.search

import java.text.Normalizer

/**
 * NFKC folds compatibility forms such as full-width letters into their plain equivalents before
 * tokenizing.
 */
internal fun nfkcNormalize(s: String): String =
  Normalizer.normalize(s, Normalizer.Form.NFKC)

/**
 * Letter-or-digit check on a whole code point. Surrogate pairs aren't
 * checked as individual halves — the tokenizer decodes pairs and passes
 * the combined value here.
 */
internal fun isLetterOrDigitCodePoint(cp: Int): Boolean =
  Character.isLetterOrDigit(cp)
