package app.routes

/** Paths of the open workspace's files. */
class LoadWorkspaceFiles(private val appServer: AppServer) {
    /**
     * Only the paths are returned; the rest of the listing is dropped.
     */
    suspend operator fun invoke(): List<String> = appServer.listFiles()
}
