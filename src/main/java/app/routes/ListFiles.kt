package app.routes

/**
 * Calls tree() on every use; no file list is kept between calls.
 */
suspend fun AppServer.listFiles(): List<String> = workspaceManager.tree().files
