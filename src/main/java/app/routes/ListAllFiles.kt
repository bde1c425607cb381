/*
 * Returns the file list of workspaceManager.tree(), calling tree() on every call.
 */
package app.routes

suspend fun AppServer.listAllFiles(): List<String> {
    return workspaceManager.tree().files
}
