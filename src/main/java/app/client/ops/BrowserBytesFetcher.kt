package app.client.ops

class BrowserBytesFetcher(
    private val appState: AppState,
) {
    /**
     * Null when no workspace root is open or no browser is registered for that root.
     */
    suspend fun fetchScreenshot(): ByteArray? {
        val s = appState.workspaceManager.currentRoot() ?: return null
        val b = appState.browserRegistry.browserFor(s)?.browser ?: return null
        return b.screenshotBytes()
    }
}
