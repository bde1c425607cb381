/*
 * Sends a change notification for one workspace through the owner's test case service.
 */
package app.client.ops

class ChangeNotifier(private val owner: ReviewController) {
    suspend fun start(workspace: String) {
        owner.testCaseService().notifyChanged(workspace)
    }
}
