/*
 * Hands the name to the server's readFileOrNull and keeps a null result as is.
 */
package app.routes

internal class ResolveNameRef(private val server: AppServer) {
    fun resolveName(name: String): String? = server.readFileOrNull(name)
}
