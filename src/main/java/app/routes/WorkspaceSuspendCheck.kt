/*
 * Reports whether the workspace manager holds an entry matching input.
 */
package app.routes

suspend fun AppServer.isAvailable(input: String): Boolean {
    return getWorkspaceManager().hasEntry(input)
}
