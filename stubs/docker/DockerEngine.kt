// Stand-in for the Docker engine: containers as run targets are listed and watched through the
// engine's API, and no engine runs on this machine. Both calls answer 503 unavailable.
package app.routes

import java.nio.file.Path

object DockerEngine {
    fun containers(folder: Path): Nothing =
        throw DockerException(503, "The Docker engine is not available on this machine, so the containers of ${folder.fileName} cannot be listed.")

    fun watch(folder: Path, id: String): Nothing =
        throw DockerException(503, "The Docker engine is not available on this machine, so container $id cannot be watched.")
}

// The Docker view's calls, answered the same way.
fun DockerEngine.action(id: String, action: com.altatix.docker.DockerAction): Nothing =
    throw DockerException(503, "The Docker engine is not available on this machine, so container $id cannot be sent ${action.name.lowercase()}.")

fun DockerEngine.logs(id: String, tail: Int): Nothing =
    throw DockerException(503, "The Docker engine is not available on this machine, so the logs of container $id cannot be read.")
