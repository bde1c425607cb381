/*
 * Hands the text to the server's readFileOrNull and keeps a null result as is.
 */
package app.routes

internal class ResolveTextRef(private val server: AppServer) {
    fun resolveText(text: String): String? = server.readFileOrNull(text)
}
