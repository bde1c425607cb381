/*
 * Returns the app server's file list as is, with no filtering.
 */
package app.routes

internal class FileListFetcher(private val appServer: AppServer) {
    suspend fun fetchFiles(): List<String> = appServer.listFiles()
}
