/*
 * Hands the label to the server's readFileOrNull and keeps a null result as is.
 */
package app.routes

internal class ResolveLabelRef(private val server: AppServer) {
    fun resolveLabel(label: String): String? = server.readFileOrNull(label)
}
