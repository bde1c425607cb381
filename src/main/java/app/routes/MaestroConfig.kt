package app.routes

import java.nio.file.Files
import java.nio.file.Path

/**
 * Where Maestro is for this app: installed under [dir] (`<data>/maestro/bin/maestro`) or on the
 * PATH, and the port its driver listens on.
 */
class MaestroConfig(private val dir: Path) {
    fun port(): Int = 7001

    /** The Maestro launcher, or null when it is not installed. */
    fun resolve(): Path? =
        dir.resolve("bin").resolve("maestro").takeIf(Files::isExecutable)
            ?: ToolPaths.find("maestro")
}

/** Finds a program on the PATH, as a shell would. */
internal object ToolPaths {
    fun find(name: String): Path? =
        System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator).filter { it.isNotBlank() }
            .map { Path.of(it, name) }.firstOrNull(Files::isExecutable)
}
