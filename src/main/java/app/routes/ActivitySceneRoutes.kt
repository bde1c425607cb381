/*
 * Serves one GET endpoint that turns an indexed function's activity diagram into a stored scene
 * and a JSON-style document. Index status is read before and after loading the diagram, and a
 * changed root or snapshot aborts the request with 409. On success, the scene is saved under a
 * request keyed by kind, symbol id and snapshot, and the response embeds the unmodified activity
 * diagram.
 */
package app.routes

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityEdge
import com.altatix.client.response.ActivityNode
import com.altatix.client.response.DiagramDocument
import com.altatix.client.response.IndexStatusResponse
import com.altatix.diagram.DiagramEdge
import com.altatix.diagram.DiagramEvidence
import com.altatix.diagram.DiagramKind
import com.altatix.diagram.DiagramNode
import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene
import com.altatix.diagram.DiagramSource
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get

class ActivitySceneRoutes(
    private val indexStatus: CallChainFetcher,
    private val diagramSource: ActivityIndex,
    private val sceneStore: SceneStore = DefaultSceneStore,
) {
    fun register(route: Route) {
        route.get("/api/diagram/scene/activity") {
            // Taken before loading so a rebuild during the load can be detected by the second read
            // below.
            val status: IndexStatusResponse = indexStatus.indexStatus()
            // A null diagram from the index becomes a 404; nothing is saved then.
            val activity = diagramSource.activity(call.queryParam("symbol"))
                ?: throw HttpStatusException(404, "That function is not in the index")
            val current = indexStatus.indexStatus()
            // Reject the result if the index was rebuilt while the diagram was being loaded
            if (status.root != current.root || status.snapshot != current.snapshot) {
                throw HttpStatusException(409, "The index changed; reopen the diagram")
            }
            // Uses the first snapshot, which the check above proved still current.
            val scene = buildScene(activity, status.snapshot)
            sceneStore.save(DiagramRequest(DiagramKind.ACTIVITY, activity.symbolId, snapshot = status.snapshot), scene)
            call.respond(
                DiagramDocument(
                    id = scene.id,
                    kind = scene.kind.id,
                    title = scene.title,
                    evidence = "structural",
                    root = status.root,
                    snapshot = status.snapshot,
                    diagram = activity,
                )
            )
        }
    }

    /**
     * Maps nodes and edges one-to-one; every node's source takes the diagram-wide file plus its
     * own line range, and the id is prefixed, so symbol "f1" gives "activity:f1".
     */
    private fun buildScene(activity: ActivityDiagram, snapshot: String): DiagramScene {
        return DiagramScene(
            id = "activity:${activity.symbolId}",
            kind = DiagramKind.ACTIVITY,
            title = activity.label,
            evidence = DiagramEvidence.STRUCTURAL,
            snapshot = snapshot,
            nodes = activity.nodes.map { node: ActivityNode ->
                DiagramNode(node.id, node.title, node.kind, source = DiagramSource(activity.file, node.line, node.endLine))
            },
            edges = activity.edges.map { edge: ActivityEdge ->
                DiagramEdge(edge.id, edge.from, edge.to, label = edge.label, kind = edge.kind)
            },
            notes = activity.notes,
        )
    }
}
