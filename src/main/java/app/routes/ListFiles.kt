package app.routes

/**
 * Calls fetchTree on every use; no file list is kept between calls.
 */
suspend fun AppServer.listFiles(): List<String> = getWorkspaceManager().fetchTree().files
