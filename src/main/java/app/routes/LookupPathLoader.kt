package app.routes

import java.nio.file.Path

/**
 * Each load asks the lookup service again; nothing is cached here.
 */
internal class LookupPathLoader(private val server: AppServer) {

    // Resolves the path through the server's lookup service.
    suspend fun load(): Path = server.lookupService.locate()
}
