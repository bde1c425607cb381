/*
 * Hands first and second to StringResolver.resolve without suspending and returns its String.
 */
package app.routes

internal class StringPairResolver(
    private val receiver: StringResolver,
) {
    fun resolveName(
        first: String,
        second: String,
    ): String = receiver.resolve(first, second)
}
