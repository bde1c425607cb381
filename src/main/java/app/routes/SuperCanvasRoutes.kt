package app.routes

import com.altatix.supercanvas.board.BoardEvent
import com.altatix.supercanvas.board.BoardRequest
import com.altatix.supercanvas.canvas.model.CanvasAssetUpload
import com.altatix.supercanvas.canvas.model.CanvasCreate
import com.altatix.supercanvas.canvas.model.CanvasSave
import com.altatix.supercanvas.compose.ComposeRequest
import com.altatix.supercanvas.compose.ReviseRequest
import com.altatix.supercanvas.intent.IntentRequest
import com.altatix.supercanvas.scene.BoardSceneRequest
import com.altatix.supercanvas.scene.CanvasSceneRequest
import com.altatix.supercanvas.scene.SceneBoardRequest
import io.ktor.http.ContentType
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

/**
 * Ktor route wiring for the SuperCanvas HTTP surface — the streamed agent routes, the suggest and
 * layout lists, the scene builder, and the board / template / asset routes. Agent, suggest and
 * layout routes delegate to [canvasService]; boards, templates and assets go through [boardStore].
 */
class SuperCanvasRoutes(
    private val canvasService: CanvasService,
    private val boardStore: CanvasBoardStore
) {
    /**
     * Registers every SuperCanvas route under [route]. A thin delegator: each closure hands off to
     * the matching [CanvasService] / [TransactionRunner] method, and the only logic here is the
     * streamed-event relay ([relayEvent]).
     */
    fun registerRoutes(route: Route) {
        route.post("/api/supercanvas") {
            ResponseWriter.respond(call, canvasService.runBoard(ResponseWriter.receive(call, BoardRequest::class.java)))
        }
        route.post("/api/supercanvas/stream") {
            // Each streamed event is relayed by relayEvent, which names it by the event's type.
            ResponseWriter.stream(
                call,
                canvasService.streamBoard(ResponseWriter.receive(call, BoardRequest::class.java)),
                block = ::relayEvent
            )
        }
        route.get("/api/supercanvas/suggest") {
            ResponseWriter.respond(call, canvasService.suggest(ResponseWriter.queryParam(call, "q")))
        }
        route.post("/api/supercanvas/understand") {
            ResponseWriter.respond(call, canvasService.understand(ResponseWriter.receive(call, IntentRequest::class.java)))
        }
        route.post("/api/supercanvas/compose") {
            ResponseWriter.stream(
                call,
                canvasService.compose(ResponseWriter.receive(call, ComposeRequest::class.java)),
                block = ::relayEvent
            )
        }
        // Read-only list of the named layout presets.
        route.get("/api/supercanvas/layouts") { ResponseWriter.respond(call, canvasService.listLayouts()) }
        route.post("/api/supercanvas/revise") {
            ResponseWriter.stream(
                call,
                canvasService.revise(ResponseWriter.receive(call, ReviseRequest::class.java, bodyLimit = 8_000_000)),
                block = ::relayEvent
            )
        }
        route.post("/api/scene/board") {
            // The body is read and the scene is built inside one boardStore transaction. This is
            // the only route here that wraps the service call in a transaction.
            ResponseWriter.respond(call, boardStore.transaction {
                canvasService.boardScene(ResponseWriter.receive(call, BoardSceneRequest::class.java, bodyLimit = 4_000_000))
            })
        }
        route.get("/api/supercanvas/templates") { ResponseWriter.respond(call, boardStore.listTemplates()) }
        route.get("/api/supercanvas/boards") { ResponseWriter.respond(call, boardStore.listBoards()) }
        route.post("/api/supercanvas/boards") {
            ResponseWriter.respond(
                call,
                boardStore.createBoard(ResponseWriter.receive(call, CanvasCreate::class.java, bodyLimit = 8_000_000))
            )
        }
        // Creates a board from a canvas scene request.
        route.post("/api/supercanvas/boards/scene") {
            ResponseWriter.respond(
                call,
                boardStore.createBoardScene(ResponseWriter.receive(call, CanvasSceneRequest::class.java, bodyLimit = 8_000_000))
            )
        }
        // Creates a board from a scene board request.
        route.post("/api/supercanvas/boards/from-scene") {
            ResponseWriter.respond(
                call,
                boardStore.createBoardFromScene(ResponseWriter.receive(call, SceneBoardRequest::class.java, bodyLimit = 8_000_000))
            )
        }
        route.get("/api/supercanvas/boards/{id}") {
            // A missing path parameter becomes an empty string rather than null, which leaves the
            // lookup to the store.
            ResponseWriter.respond(call, boardStore.getBoard(call.parameters["id"].orEmpty()))
        }
        route.put("/api/supercanvas/boards/{id}") {
            ResponseWriter.respond(
                call,
                boardStore.saveBoard(
                    id = call.parameters["id"].orEmpty(),
                    save = ResponseWriter.receive(call, CanvasSave::class.java, bodyLimit = 8_000_000)
                )
            )
        }
        route.delete("/api/supercanvas/boards/{id}") {
            // The delete runs before the reply, so if deleteBoard throws, the {"deleted": true}
            // body is never sent.
            boardStore.deleteBoard(call.parameters["id"].orEmpty())
            ResponseWriter.respond(call, mapOf("deleted" to true))
        }
        // Stores one uploaded asset of the board.
        route.post("/api/supercanvas/boards/{id}/assets") {
            // 21_000_000 is the largest body cap of these routes, and the asset bytes travel
            // inside this JSON body.
            ResponseWriter.respond(
                call,
                boardStore.addAsset(
                    id = call.parameters["id"].orEmpty(),
                    upload = ResponseWriter.receive(call, CanvasAssetUpload::class.java, bodyLimit = 21_000_000)
                )
            )
        }
        // Serves one stored asset's bytes, marked as immutable for caching.
        route.get("/api/supercanvas/assets/{id}") {
            val asset = boardStore.getAsset(call.parameters["id"].orEmpty())
            // Headers must be set before respondBytes, which sends the response. max-age=31536000
            // is 365 days in seconds, and "immutable" tells the browser not to revalidate within
            // that time, so an asset's bytes are expected never to change under the same id.
            call.response.header("Cache-Control", "private, max-age=31536000, immutable")
            call.response.header("X-Content-Type-Options", "nosniff")
            // The asset is served with a sandbox policy that loads nothing (default-src 'none')
            // except inline styles. Together with nosniff, the browser takes the stored media type
            // as given instead of guessing one from the bytes.
            call.response.header("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; sandbox")
            call.respondBytes(asset.bytes, ContentType.parse(asset.mediaType))
        }
    }

    // Writes one streamed event onto the streaming [EventSink], using the event's type as the event name.
    private fun relayEvent(sink: EventSink, event: BoardEvent) = sink.send(event.type, event)
}
