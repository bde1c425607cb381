/*
 * Forwards a name to the AppServer's lookupByName and returns the resulting count.
 */
package app.routes

class CountLookupRef(private val receiver: AppServer) {
    suspend fun lookupCount(s: String): Int {
        return receiver.lookupByName(s)
    }
}
