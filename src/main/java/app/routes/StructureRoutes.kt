/*
 * Serves the project structure over HTTP and a WebSocket on a Ktor route. Each handler resolves
 * the open folder through pathProvider and the current project names, then hands them to the
 * StructureLoader. The mutating posts answer with the rebuilt structure. The watch socket merges
 * change signals from three sources and pumps each one into a structure frame. Ignoring a folder
 * first stops the live servers of its projects, then records the ignore in the ProjectStore.
 */
package app.routes

import com.altatix.client.request.ProjectIgnoreRequest
import com.altatix.client.request.ProjectSyncRequest
import com.altatix.client.request.ServerInstallRequest
import com.altatix.client.request.ServerRunRequest
import com.altatix.client.response.ChangesResponse
import com.altatix.client.response.StructureResponse
import com.altatix.websocket.OutboxPolicy
import com.altatix.websocket.Overflow
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart

/**
 * The structure: which projects live inside the root, in what shape, and
 * what is running -- each project's language servers and dependency graphs.
 */
internal class StructureRoutes(
    internal val service: StructureLoader,
    internal val pathProvider: () -> java.nio.file.Path?,
    internal val projectNames: suspend () -> List<String>,
    private val changes: Flow<ChangesResponse>,
    private val projects: ProjectStore?,
) {
    fun register(route: Route) {
        with(route) {
            get("/api/structure") {
                // withRoot adds the ignored list from the project store when one is present.
                call.respondJson(service.buildStructure(root(), projectNames()).withRoot())
            }

            get("/api/structure/tree") {
                // A missing query parameter ends the call with 400 before the loader is touched.
                val project = call.request.queryParameters["project"] ?: throw HttpStatusException(400, "Say which project's tree to read.")
                call.respondJson(service.buildTree(root(), projectNames(), project))
            }

            get("/api/structure/dependencies") {
                val project = call.request.queryParameters["project"] ?: throw HttpStatusException(400, "Say which project's dependencies to read.")
                val graph = call.request.queryParameters["graph"] ?: throw HttpStatusException(400, "Say which of its dependency graphs to read.")
                call.respondJson(service.buildDependencies(root(), projectNames(), project, graph))
            }

            outboxWebSocket("/api/structure/watch", outboxPolicy) {
                // Each ChangesResponse is reduced to a bare Unit signal.
                val changed = changes.map { it.hashCode() }.map { }
                // The signals are merged with the loader's and the store's changes. A missing
                // store adds an empty flow. onStart sends one frame as soon as the socket opens.
                // conflate collapses a burst of signals into the latest one, so a slow client is
                // not fed stale frames.
                val signal = merge(service.changeFlow(), changed, projects?.projectChanges() ?: emptyFlow()).onStart { emit(Unit) }.conflate()
                // Signals that arrive while no folder is open are dropped instead of failing in
                // root().
                pumpInto(signal.filter { pathProvider() != null })
                awaitPump()
            }

            get("/api/structure/server-syncs") {
                call.respondJson(service.buildServerSyncs(root(), projectNames()))
            }

            post("/api/structure/sync") {
                call.respondJson(service.sync(root(), projectNames(), call.receiveJson(ProjectSyncRequest::class.java).id).withRoot())
            }

            post("/api/structure/server") {
                val body = call.receiveJson(ServerRunRequest::class.java)
                call.respondJson(service.runServer(root(), projectNames(), body.project, body.language, body.on).withRoot())
            }

            post("/api/structure/install") {
                val body = call.receiveJson(ServerInstallRequest::class.java)
                call.respondJson(service.installServer(root(), projectNames(), body.language, body.project).withRoot())
            }

            post("/api/structure/ignore") {
                // Without a project store the call fails with 404 before the body is read.
                val manager = projects ?: throw HttpStatusException(404, "Projects cannot be ignored here.")
                val body = call.receiveJson(ProjectIgnoreRequest::class.java)
                val root = root()
                // stop the project's servers before it leaves the watched set
                if (body.ignored) {
                    // Trimming slashes lets "/apps/" match the project "apps" and one nested under
                    // it, such as "apps/web". It does not match "apps2", because the prefix test
                    // requires a following slash.
                    val dir = body.dir.trim('/')
                    service
                        .buildStructure(root, projectNames())
                        .projects
                        .filter { it.dir == dir || it.dir.startsWith("$dir/") }
                        .forEach { project ->
                            project.servers.filter { it.state !in setOf("stopped", "held", "unavailable") }.forEach {
                                // Only servers outside the stopped, held and unavailable states
                                // are switched off. runCatching keeps one failing stop from
                                // aborting the ignore.
                                runCatching { service.runServer(root, projectNames(), project.id, it.language, false) }
                            }
                        }
                }
                // The store receives the untrimmed dir, and the trimmed form is used only for
                // matching.
                manager.setIgnored(root, body.dir, body.ignored)
                // The structure is rebuilt after setIgnored, so the response already reflects the
                // new ignored set.
                call.respondJson(service.buildStructure(root, projectNames()).withRoot())
            }
        }
    }

    /**
     * The ignored list is computed from a Path built from this response's root. Without a project
     * store the response is returned unchanged.
     */
    internal suspend fun StructureResponse.withRoot(): StructureResponse = this@StructureRoutes.projects?.let { copy(ignored = it.withRoot(java.nio.file.Path.of(root))) } ?: this

    /** Sends, for each signal, the structure frame that [StructureCollector] builds. */
    private fun OutboxSession.pumpInto(signal: Flow<Unit>) = startPump(FlowMapper(signal, this@StructureRoutes))

    /**
     * When no folder is open, the lazy-message lambda itself throws the 409, so requireNotNull
     * never raises its own exception.
     */
    private fun root(): java.nio.file.Path = requireNotNull(pathProvider()) { throw HttpStatusException(409, "Open a folder to see its projects.") }

    private companion object {
        /**
         * The policy is shared by every instance. On overflow the outbox discards its oldest
         * frames.
         */
        private val outboxPolicy = OutboxPolicy(4, 8_388_608L, Overflow.DROP_OLDEST)
    }
}
