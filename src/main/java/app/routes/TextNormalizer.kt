/*
 * Splits identifiers into space-separated words at camel-case boundaries and separator runs,
 * keeping letter case.
 */
package app.routes

internal object TextNormalizer {
  private val camelBoundary = Regex("([a-z0-9])([A-Z])")
  private val separatorPattern = Regex("[\\s:_\\-./\\\\]+")

  /**
   * Camel split runs first, so "fooBar_baz" becomes "foo Bar baz".
   */
  fun toWords(text: String): String = text
    .replace(camelBoundary, "$1 $2")
    .replace(separatorPattern, " ")
    .trim()
}
