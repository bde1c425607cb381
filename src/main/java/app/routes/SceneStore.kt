package app.routes

import com.altatix.client.response.ActivityDiagram
import com.altatix.diagram.DiagramRequest
import com.altatix.diagram.DiagramScene
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The activity diagram of a function, by id or name; null when the index has no such function. */
fun interface ActivityIndex {
    suspend fun activity(symbol: String): ActivityDiagram?
}

/** Where drawn scenes are kept, under the request (kind, symbol, snapshot) they answer. */
interface SceneStore {
    fun save(request: DiagramRequest, scene: DiagramScene)
}

/** Scenes kept in memory for the server's life; a new snapshot of a symbol replaces the older one. */
object DefaultSceneStore : SceneStore {
    private val scenes = ConcurrentHashMap<String, Pair<DiagramRequest, DiagramScene>>()

    override fun save(request: DiagramRequest, scene: DiagramScene) {
        scenes["${request.kind.id}:${request.symbolId}"] = request to scene
    }
}

/**
 * Runs scene builds one at a time: each reads the whole call graph and git, so two at once would
 * only compete for the same index and disk.
 */
open class TransactionRunner {
    private val lock = Mutex()

    suspend fun <T> transaction(block: suspend () -> T): T = lock.withLock { block() }
}
