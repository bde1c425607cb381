package app.routes

import java.net.URI
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class RunUrlFinder(private val client: RunClient) {
  companion object {
    private val localUrlPattern = Regex("https?://(?:localhost|127\\.0\\.0\\.1|\\[::1]):\\d{2,5}/?")
    private val terminalStates = setOf("exited", "failed", "stopped", "launch_failed")
  }

  suspend fun waitForUrl(
    preferred: String,
    runIds: List<String>,
    announcedPorts: List<String> = emptyList(),
    matches: suspend (String) -> Boolean,
  ): String? = coroutineScope {
    val found = CompletableDeferred<String?>()
    // Insertion order means preferred, then announcedPorts, reach matches before URLs from output, and
    // duplicates are dropped. Each pass over it reads a snapshot, so a run's collector may add while
    // another is suspended in matches.
    val seen = CopyOnWriteArraySet(listOf(preferred))
    seen.addAll(announcedPorts)

    val collectors = runIds.map { runId ->
      launch {
        streamOutputFor(runId).collect { output ->
          output.events.forEach { event ->
            localUrlPattern.findAll(event.text).forEach { match -> seen.add(match.value.trimEnd('/', '.')) }
          }
          seen.firstNotNullOfOrNull { id ->
            if (matches(id)) {
              // Later complete calls are ignored, so the first accepted id wins.
              found.complete(id)
              return@firstNotNullOfOrNull id
            }
            null
          }
        }
      }
    } + launch {
      // Gives up once every watched run has reached a terminal state.
      client.runFlow().first { runs -> runIds.all { id -> runs.find { it.id == id }?.state in terminalStates } }
      found.complete(null)
    }

    seen.firstNotNullOfOrNull { id ->
      if (matches(id)) {
        found.complete(id)
        return@firstNotNullOfOrNull id
      }
      null
    }
    val match = found.await()
    // The watcher job is also in this list; without these cancels, coroutineScope would keep
    // waiting on the output streams.
    collectors.forEach { it.cancel() }
    match?.origin()
  }

  private fun streamOutputFor(runId: String) = client.outputEvents(runId)

  // Reduces a URL to scheme, host and port; keeps the input when it cannot be parsed.
  private fun String.origin(): String = runCatching {
    val url = URI(this)
    "${url.scheme}://${url.host}${if (url.port > 0) ":${url.port}" else ""}"
  }.getOrDefault(this)
}
