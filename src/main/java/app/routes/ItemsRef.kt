/*
 * Returns the AppServer's listRuns result as the list of Contributor items.
 */
package app.routes

// Contributor loading reference.
class ItemsRef(private val receiver: AppServer) {
    fun loadItems(): List<Contributor> {
        return receiver.listRuns()
    }
}
