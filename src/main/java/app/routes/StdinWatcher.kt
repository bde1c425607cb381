package app.routes

import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess

/**
 * Daemon watcher on the process's stdin. Every line read is handed to the [listener]; once stdin
 * reaches EOF (or reading fails) the process exits with status 0.
 */
object StdinWatcher {
    private val listener = AtomicReference<((String) -> Unit)?>(null)

    /** Set the hook that receives each line read from stdin. */
    fun setListener(listener: (String) -> Unit) {
        StdinWatcher.listener.set(listener)
    }

    /** Spawn the daemon thread that reads stdin. */
    fun start() {
        // Daemon, so this thread alone never keeps the JVM alive.
        Thread
            .ofPlatform()
            .daemon()
            .name("stdin-watch")
            .start(::readLoop)
    }

    private fun readLoop() {
        runCatching {
            System.`in`.bufferedReader().forEachLine { line ->
                // A failing listener must not stop the read loop.
                runCatching { listener.get()?.invoke(line) }
            }
        }
        // Reached on EOF and also on any read failure, because runCatching swallows the error.
        // Either way the process exits with status 0.
        exitProcess(0)
    }
}
