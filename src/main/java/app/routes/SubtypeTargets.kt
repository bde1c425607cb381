/*
 * Maps each subtype found for a query to a single-line workspace navigation target keyed by its
 * path.
 */
package app.routes

import com.altatix.client.response.NavigationTargetResponse

class SubtypeTargets(private val appServer: AppServer) {
    /**
     * The end column is the start plus the name length, so character 4 and "Foo" give 7.
     */
    suspend fun runSubtypes(query: String): List<NavigationTargetResponse> =
        appServer.getWorkspaceManager().findSubtypes(query).map { subtype ->
            NavigationTargetResponse(
                file = subtype.path,
                startLine = subtype.line,
                startColumn = subtype.character,
                endLine = subtype.line,
                endColumn = subtype.character + subtype.name.length,
                isLibrary = false,
                compositionKey = subtype.path,
            )
        }
}
