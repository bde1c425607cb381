/*
 * Forwards a name to AppServer.lookupByName and returns its Int result unchanged.
 */
package app.routes

internal class AdCountQuery(
    private val receiver: AppServer,
) {
    suspend fun countAdItems(
        name: String,
    ): Int = receiver.lookupByName(name)
}
