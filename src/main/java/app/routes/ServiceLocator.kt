package app.routes

import java.nio.file.Path

/** Where the app's tools run, and for whom. Only this machine is known, where files need no mapping. */
object ServiceLocator {
    private val local = ServiceEnvironment { root, _ -> root }

    fun environment(): ServiceEnvironment = local

    /** The local app serves the one account that started it: the system user. */
    fun currentOwner(): String = System.getProperty("user.name").orEmpty()
}

/**
 * An environment the tools run in. Its file resolver gives, for the open folder and a file in it,
 * the project folder the tools see the file in; on this machine that is the open folder itself.
 */
class ServiceEnvironment(private val resolver: (Path, Path) -> Path) {
    fun fileResolver(): (Path, Path) -> Path = resolver
}
