/*
 * Same forwarding as AdCountQuery: the name goes to lookupByName, suspending until it returns.
 */
package app.routes

internal class AdCountQueryAlt(
    private val receiver: AppServer,
) {
    suspend fun countAdItemsAlt(
        name: String,
    ): Int = receiver.lookupByName(name)
}
