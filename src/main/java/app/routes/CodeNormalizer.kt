/*
 * Hands a code string to Codec.normalize without suspending and returns the String it yields.
 */
package app.routes

internal class CodeNormalizer(
    private val receiver: Codec,
) {
    fun normalizeCode(
        code: String,
    ): String = receiver.normalize(code)
}
