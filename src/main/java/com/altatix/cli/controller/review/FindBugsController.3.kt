package com.altatix.cli.controller.review

import app.routes.AgentClient
import app.routes.ApiException
import app.routes.CodeService
import app.routes.FindBugsRunner
import app.routes.HttpException
import app.routes.LineSource
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.ErrorEvent
import com.altatix.findbugs.OwnSkill
import com.altatix.findbugs.hunt.HuntEnd
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.target.LocalApp
import com.altatix.findbugs.target.LocalApps
import io.ktor.server.application.ApplicationCall
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible

class FindBugsController(
    private val findBugs: FindBugsRunner,
    private val agents: AgentClient,
    private val extraPatternsSupplier: () -> List<String>,
    private val defaultPort: Int,
    private val service: CodeService,
    private val rootSupplier: () -> Path?,
    private val consoleTextLoader: suspend (Path) -> Map<Long, String>?,
    private val knownProviders: Set<String>
) {

    private suspend fun loadLocalApps(call: ApplicationCall): List<LocalApp> {
        /**
         * The addressable local apps for the bar's dropdown. The default port and the
         * ports of a local Origin or Referer of this request are passed as preferred.
         */
        val root = rootSupplier()
        val ignorePatterns = extraPatternsSupplier()
        // A set, so an Origin port equal to the default or to the Referer port appears once.
        val roots = setOf(defaultPort) + originPorts(call)
        // Without a root, no console text is loaded.
        val consoles = root?.let { path -> consoleTextLoader(path) }.orEmpty()
        return LocalApps.discover(root, ignorePatterns, roots, consoles)
    }

    // Ports of the Origin and Referer headers whose host is an allowed one.
    private fun originPorts(call: ApplicationCall): List<Int> =
        listOfNotNull(call.request.headers["Origin"], call.request.headers["Referer"]).mapNotNull { header ->
            runCatching { URI(header) }
                .getOrNull()
                ?.takeIf { it.host in allowedHosts }
                ?.port
                ?.takeIf { it > 0 }
        }

    private suspend fun awaitHuntEnd(events: Flow<Pair<Int, AgentEvent>>): HuntEnd {
        /**
         * Reports how the event stream ended: "interrupted" with the reason when one was
         * seen, otherwise "finished".
         */
        var error: String? = null
        // The whole flow is collected, and a later ErrorEvent overwrites an earlier one.
        events.collect { (_, event) -> if (event is ErrorEvent) error = event.error }
        return error?.let { HuntEnd("interrupted", it) } ?: HuntEnd("finished")
    }

    private suspend fun isKnownProvider(requested: String?, clientId: String?): Boolean {
        /**
         * Whether the requested provider or, when none is given, the provider of the given
         * agent session is a known provider, compared lowercased. A session whose provider
         * can't be read counts as unknown.
         */
        if (knownProviders.isEmpty()) return false
        // A blank requested provider falls through to the session check; a non-blank unknown one
        // returns false without consulting the session.
        requested?.trim()?.lowercase()?.takeIf(String::isNotEmpty)?.let { return it in knownProviders }
        val session = clientId ?: return false
        // Any failure reading the session counts as unknown.
        val provider = runCatching { agents.sessionDetail(session).session.provider }
            .getOrNull()
            ?.lowercase()
            ?: return false
        return provider in knownProviders
    }

    // Reads at most the last LOG_TAIL_BYTES of a console log.
    private fun readConsoleTail(path: Path): Map<String, Any> = try {
        Files.newByteChannel(path).use { channel ->
            val size = channel.size()
            // Skips all but the last LOG_TAIL_BYTES bytes. For a 3,000,000-byte log, omitted is
            // 1,951,424 and 1,048,576 bytes are read; a smaller log gives omitted 0.
            val omitted = (size - LOG_TAIL_BYTES).coerceAtLeast(0L)
            channel.position(omitted)
            // The size is at most LOG_TAIL_BYTES, so the Int conversion cannot overflow.
            val buffer = ByteBuffer.allocate((size - omitted).toInt())
            // A single read may return fewer bytes than asked for, so this loops until the buffer
            // is full or end of file (-1).
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) {
            }
            // The cut falls on a byte offset, so a split multibyte character at the start decodes
            // as a replacement character.
            mapOf(
                "text" to String(buffer.array(), StandardCharsets.UTF_8),
                "omitted" to omitted
            )
        }
    } catch (e: IOException) {
        // Any read failure, including a deleted file, is reported as 404.
        throw HttpException(404, "That run's console can no longer be read.")
    }

    private fun requireRequirements(): LineSource = findBugs.requirements()
        ?: throw HttpException(
            503,
            "Requirements are not kept in this build."
        )

    private suspend fun requireFixableIssue(
        root: Path,
        id: String
    ): BugIssue {
        /**
         * Looks up a listed bug that carries a suggested fix: 404 when the bug is no longer
         * listed, 400 when it has no fix.
         */
        val issue = findBugs.findIssue(root, id)
            ?: throw HttpException(404, "That bug is no longer listed.")
        if (issue.fix == null) {
            throw HttpException(400, "This bug has no suggested fix.")
        }
        return issue
    }

    /**
     * Processes every name, last first. False when processing any of them failed.
     */
    private suspend fun checkAllNames(names: List<String>): Boolean {
        var ok = true
        for (name in names.asReversed()) {
            // Failures don't stop the loop, so every name is attempted; only ApiException is
            // absorbed.
            try {
                service.process(name)
            } catch (e: ApiException) {
                ok = false
            }
        }
        return ok
    }

    /**
     * Runs the blocking read on the IO dispatcher, and cancellation interrupts it.
     */
    private suspend fun loadOwnSkills(
        path: Path,
        name: List<String>
    ): List<OwnSkill> = runInterruptible(Dispatchers.IO) { readOwnSkills(name, path) }

    companion object {
        /**
         * Hosts whose Origin or Referer port is taken as a preferred local app port.
         */
        private val allowedHosts = setOf("localhost", "127.0.0.1", "::1", "0:0:0:0:0:0:0:1")

        /**
         * Only the last megabyte of a console log is read; the count of skipped bytes is
         * reported as "omitted".
         */
        private const val LOG_TAIL_BYTES = 1_048_576

        /** Pattern a safe name must match. */
        val SAFE_NAME: Regex = Regex("[A-Za-z0-9._-]+")
    }
}
