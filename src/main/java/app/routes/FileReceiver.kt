package app.routes

import io.ktor.server.application.ApplicationCall
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Keeps an uploaded request body as a file. */
object FileReceiver {
    /** Writes the body to [target]; a body over [limit] bytes is refused with 413. */
    suspend fun receive(call: ApplicationCall, target: Path, limit: Long) {
        val bytes = call.receiveBytes(limit.coerceAtMost(Int.MAX_VALUE - 1L).toInt())
        runInterruptible(Dispatchers.IO) { Files.write(target, bytes) }
    }
}
