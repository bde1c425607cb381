package app.routes

internal class DraftingCheck(private val server: AppServer) {

    // True when no draft is being written and the cached plan's state is neither one of the
    // server's active states nor "queued". A failed draft lookup counts as not drafting.
    suspend fun startWithArgs(owner: String, name: String): Boolean {
        val drafting = try {
            // Only the exact state "drafting" counts as a draft in progress.
            server.hookService.draftService.draft(owner, name).state == "drafting"
        } catch (_: ApiException2) {
            false
        }
        // Requires a cached plan; without one the `!!` throws before any state is compared.
        val state = server.artifactStore.plan(owner, name)!!.state
        return !drafting && state !in AppServer.activeStates && state != "queued"
    }
}
