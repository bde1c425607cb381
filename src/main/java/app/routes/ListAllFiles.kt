package app.routes

/**
 * Gives the same result as listFiles, written with a block body.
 */
suspend fun AppServer.listAllFiles(): List<String> {
    val workspace = getWorkspaceManager()
    return workspace.fetchTree().files
}
