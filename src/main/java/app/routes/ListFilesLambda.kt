/*
 * Returns the file list of the workspace manager's tree on each invocation.
 */
package app.routes

class ListFilesLambda(private val appServer: AppServer) {
    suspend operator fun invoke(): List<String> = appServer.workspaceManager.tree().files
}
