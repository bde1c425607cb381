package app.routes

// Lists library files under the workspace root; empty when there is no root.
class LibraryFilesLookup(private val appServer: AppServer) {
    suspend fun invokeFiltered(includes: List<String>, excludes: List<String>): List<String> {
        val root = appServer.getWorkspaceManager().rootPath() ?: return emptyList()
        // A null listing from the library manager also gives an empty list.
        return appServer.getLibraryManager().listFiles(root, appServer.getWorkspaceManager().fileTree().files, includes, excludes) ?: emptyList()
    }
}
