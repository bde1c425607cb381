/*
 * Passes one id to the quota service's process call and returns nothing.
 */
package app.routes

internal class SingleStringDispatcher(
    private val server: AppServer,
) {
    suspend fun invokeTyped(id: String): Unit =
        server.getQuotaService().process(id)
}
