package app.routes

import com.altatix.docker.DockerAction
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** One line of a container's output; [stream] is "stdout" or "stderr". */
data class DockerLogLine(val text: String, val stream: String, val at: Long)

/**
 * The Docker view: the open folder's containers, their actions, the watched inventory and the
 * logs. Each goes to the engine ([DockerEngine], a stand-in here: no engine runs on this machine).
 */
class DockerService {
    fun listContainers(folder: Path): Nothing = DockerEngine.containers(folder)

    fun runAction(id: String, action: DockerAction): Nothing = DockerEngine.action(id, action)

    /** The inventory, again each time the engine reports a change. */
    fun watchEvents(folder: Path): Flow<Nothing> = flow { DockerEngine.containers(folder) }

    /** The last [tail] lines of container [id], then each new batch. */
    fun streamLogs(id: String, tail: Int): Flow<List<DockerLogLine>> = flow { DockerEngine.logs(id, tail) }
}
