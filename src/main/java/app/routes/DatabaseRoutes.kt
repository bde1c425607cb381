/*
 * Exposes HTTP endpoints over a schema-backed DatabaseService, a local CodeModelService and an
 * optional remote one, turning null lookups into 404 errors. Each handler reads a query parameter
 * or request body through ResponseWriter, calls one service and writes its result back. Only the
 * code-model roots and diagram endpoints consult the remote service.
 */
package app.routes

import com.altatix.client.migration.MigrationText
import com.altatix.client.response.DatabaseRoot
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/** Schema-driven diagram and migration endpoints. */
class DatabaseRoutes(
    private val database: DatabaseService,
    private val localService: CodeModelService,
    private val remoteService: CodeModelService?,
) {
    /**
     * Registers seven endpoints on the given route.
     */
    fun registerRoutes(route: Route) {
        route.get("/api/database/roots") {
            ResponseWriter.respond(call, database.listRoots())
        }
        route.get("/api/database/root-for") {
            val file = ResponseWriter.queryParam(call, "file")
            // The result goes back wrapped under the key "root" rather than bare.
            val root = database.rootFor(file)
            ResponseWriter.respond(call, mapOf("root" to root))
        }
        route.post("/api/database/migration") {
            // Request bodies are capped at 20,000,000 bytes.
            val text = ResponseWriter.receive(call, MigrationText::class.java, 20_000_000)
            // A null result means no SQL schema contains text.path, which becomes a 404.
            val picture = database.migration(text.path, text.text)
                ?: throw HttpStatusException(404, "No SQL schema holds that file")
            ResponseWriter.respond(call, picture)
        }
        route.get("/api/database/diagram") {
            val root = ResponseWriter.queryParam(call, "root")
            val diagram = database.diagram(root)
                ?: throw HttpStatusException(404, "No SQL schema at that directory")
            ResponseWriter.respond(call, diagram)
        }

        // === Code model RPCs ===

        route.get("/api/database/models/roots") {
            val local = localService.listRoots()
            // With no remote service this is an empty list, so the merge below still works.
            val remote = remoteService?.listRoots().orEmpty()
            // For roots with table counts c=9, b=5 and a=5, the order is c, a, b.
            val roots = (local + remote)
                .sortedWith(
                    // Most tables first, ties ordered by directory.
                    comparator = compareByDescending<DatabaseRoot> { it.tables }
                        .thenBy { it.dir },
                )
            ResponseWriter.respond(call, roots)
        }
        route.get("/api/database/models/diagram") {
            val root = ResponseWriter.queryParam(call, "root")
            // Local models win; a miss falls back to the remote service, if any.
            val diagram = localService.diagram(root)
                ?: remoteService?.diagram(root)
                ?: throw HttpStatusException(404, "No code models at that directory")
            ResponseWriter.respond(call, diagram)
        }
        route.get("/api/database/models/migrations") {
            val root = ResponseWriter.queryParam(call, "root")
            // There is no remote fallback here, so a local miss is a 404 even when a remote
            // service exists.
            val migrations = localService.pythonMigrations(root)
                ?: throw HttpStatusException(404, "No Python migrations at that directory")
            ResponseWriter.respond(call, migrations)
        }
    }
}
