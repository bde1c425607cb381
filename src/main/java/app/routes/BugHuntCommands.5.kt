package app.routes

import com.altatix.client.Json
import com.altatix.findbugs.check.Check
import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.hunt.HuntEntry
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.knowledge.FactKind
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.runner.RunnerDraft
import com.altatix.findbugs.step.FlowStep
import com.altatix.mobilepilot.MaestroFlow
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.JacksonException

/** Bug-hunt commands: facts, plans, hunts and flows. */
class BugHuntCommands(
    private val env: Map<String, String>,
    private val input: InputStream,
) {
    private companion object

    /** Progress that reports nothing. */
    private object NoProgress : FlowProgress {
        override suspend fun onStatus(status: String, title: String, detail: String) {}

        override suspend fun onMessage(message: String) {}

        override suspend fun onProgress(label: String, count: Int) {}

        override suspend fun onSteps(steps: List<FlowStep>) {}

        override suspend fun onWarning(warning: String) {}

        /**
         * Never cancelled, so a flow run with this progress goes to completion.
         */
        override fun isCancelled(): Boolean = false
    }

    /**
     * Store and plan reader share the same find-bugs directory.
     */
    private fun createStore(): KnowledgeStore = KnowledgeStore(findBugsDirectory(), PlanReader(findBugsDirectory()))

    private suspend fun learnFacts(folder: Path, facts: List<Fact>): List<KnownFact> {
        val store = createStore()
        val known = store.loadKnown(folder)
        // Snapshot the revisions before recording, so the filter below can tell which facts the
        // record changed or added; taking it after `record` would log nothing.
        val revisions = known.associate { it.fact.key to it.fact.revision }
        // Facts are stored even when no hunt is current; only the log entries depend on the hunt.
        val recorded = store.record(folder, facts)
        val hunts = HuntStore(findBugsDirectory())
        if (hunts.sync(folder) == null) {
            // Without a current hunt, the learned facts are not logged.
            return recorded
        }
        // Only the facts that actually changed (or joined) reach the log.
        recorded.map { it.fact }.filter { revisions[it.key] != it.revision }.forEach { fact ->
            hunts.append(
                folder,
                HuntEntry.Learned(
                    key = fact.key,
                    kind = fact.kind,
                    fact = fact.fact,
                    revision = fact.revision,
                    run = fact.run,
                ),
            )
        }
        return recorded
    }

    private fun factsReport(known: List<KnownFact>): Map<String, Any?> = mapOf(
        "facts" to known.map { (fact, state, since) ->
            mapOf(
                "key" to fact.key,
                "kind" to fact.kind,
                "fact" to fact.fact,
                "steps" to fact.steps.ifEmpty { null },
                "state" to state,
                "run" to fact.run,
                "since" to since,
                "revision" to fact.revision,
                "updatedAt" to fact.updatedAt,
            )
        },
        "note" to
            if (known.isEmpty()) {
                "Nothing is known about this app yet: run it, and keep what the runs show with `learn`."
            } else {
                // The hint appears only when nothing is known yet.
                null
            },
    )

    private fun readFacts(source: String): List<Fact> {
        // "-" means standard input, read through the bounded reader; anything else is a file path.
        val raw = if (source == "-") {
            readBoundedBytes("Facts").decodeToString()
        } else {
            try {
                Files.readString(Path.of(source))
            } catch (_: IOException) {
                throw IllegalArgumentException("The facts $source cannot be read.")
            }
        }
        return try {
            val root = Json.mapper.readTree(raw)
            // Accepts a bare array or an object with a "facts" array; a missing "facts" gives a
            // non-array node and so the error below.
            val array = if (root.isArray) root else root.path("facts")
            if (!array.isArray) {
                // This is thrown inside the try but is not a JacksonException, so it reaches the
                // caller unchanged with the expected shape as its message.
                throw IllegalArgumentException(
                    "Facts are `{\"facts\": [{\"key\": \"onboarding\", \"kind\": \"ONBOARDING\", " +
                        "\"fact\": \"…\", \"steps\": [\"…\"], \"run\": \"<run id>\"}]}`.",
                )
            }
            // Whatever the input gives for evidence, timestamps, revision and run is discarded, so
            // every parsed fact starts at revision 1 with run "agent".
            array.toList().map {
                Json.mapper.treeToValue(it, Fact::class.java)
                    .copy(
                        evidence = null,
                        createdAt = 0,
                        updatedAt = 0,
                        revision = 1,
                        run = "agent",
                    ) // the agent never sets these
            }
        } catch (e: JacksonException) {
            // `originalMessage` leaves out the parser's location details, keeping the message
            // short.
            throw IllegalArgumentException(
                "The facts are not the JSON `learn` takes: ${e.originalMessage}. " +
                    "Kinds are ${FactKind.entries.joinToString()}.",
            )
        }
    }

    // ---- The plan (the agent writes it) -------------------------------

    private fun readPlan(source: String): List<Check> {
        val raw = if (source == "-") {
            readBoundedBytes("Plan").decodeToString()
        } else {
            try {
                Files.readString(Path.of(source))
            } catch (_: IOException) {
                throw IllegalArgumentException("The plan $source cannot be read.")
            }
        }
        // The plan is either the bare list or `{"checks": [...]}`.
        return try {
            val root = Json.mapper.readTree(raw)
            val array = if (root.isArray) root else root.path("checks")
            if (!array.isArray) {
                throw IllegalArgumentException(
                    "A plan is `{\"checks\": [{\"id\": \"1\", \"change\": \"…\", \"level\": \"UNIT\", " +
                        "\"why\": \"…\"}]}`.",
                )
            }
            // Each check is converted on its own, but one bad element fails the whole plan.
            array.toList().map { Json.mapper.treeToValue(it, Check::class.java) }
        } catch (e: JacksonException) {
            throw IllegalArgumentException(
                "The plan is not the JSON one takes: ${e.originalMessage}. " +
                    "Levels are UNIT, INTEGRATION and UI.",
            )
        }
    }

    // ---- Rendering ------------------------------------------------------

    private fun writeHunt(hunt: Hunt): Int =
        reportStatus(
            mapOf(
                "hunt" to hunt.id,
                "lines" to hunt.lines.map { line ->
                    mapOf(
                        "id" to line.check.id,
                        "change" to line.check.change,
                        "level" to line.check.level,
                        "test" to line.check.test,
                        "state" to line.state,
                        "runs" to line.runs,
                        "skipped" to line.skipped,
                        "issues" to line.issues,
                        // Shown only when the line was rewritten.
                        "rewritten" to line.rewritten.takeIf { it > 0 },
                    )
                },
            ),
        )

    // ---- Maestro ---------------------------------------------------------

    /** The project's Maestro config, kept under the data folder. */
    private fun maestroConfig(): MaestroConfig {
        val root = AppPaths.resolveDataDir(env).toAbsolutePath().normalize()
        return MaestroConfig(root.resolve("maestro"))
    }

    private fun createDriver(): EnvironmentSetup {
        val config = maestroConfig()
        return EnvironmentSetup(EnvironmentProbe(findBugsDirectory(), config.port()), config)
    }

    /**
     * Returns Nothing so callers can use it where a value is expected; 503 marks the app as
     * unavailable here, not the request as bad.
     */
    private fun failAppNotOpen(): Nothing =
        throw HttpException(
            503,
            "The app is not open on this folder, so its runners cannot be listed or started from here. " +
                "Go on without them: start the program yourself the way the project does (its README, " +
                "package.json scripts, build files), in the background, or ask the person in your reply " +
                "to start it. Then write your tests and run them.",
        )

    // ---- Side inputs ------------------------------------------------------

    /** Reads a runner from standard input. */
    private fun readRunner(): RunnerDraft =
        try {
            Json.mapper.readValue(readBoundedBytes("Runner").decodeToString(), RunnerDraft::class.java)
        } catch (e: JacksonException) {
            throw IllegalArgumentException("The runner is not the JSON one takes: ${e.originalMessage}")
        }

    /**
     * Same resolved data folder as the Maestro config, with find-bugs kept beside maestro.
     */
    private fun findBugsDirectory(): Path = AppPaths.resolveDataDir(env).toAbsolutePath().normalize().resolve("find-bugs")

    private fun resolveFolder(path: String): Path =
        try {
            // `toRealPath` requires the folder to exist and resolves links, so different spellings
            // of one folder become the same path.
            Path.of(path).toRealPath()
        } catch (_: IOException) {
            throw IllegalArgumentException("The folder $path does not exist.")
        }

    /** Reads a flow (file path, or a draft on standard input). */
    private fun readFlow(source: String): MaestroFlow =
        if (source == "-")
            /**
             * A draft is taken from standard input; a file path is passed on as-is and not read
             * here.
             */
            MaestroFlow.Draft(readBoundedBytes("Test").decodeToString())
        else
            MaestroFlow.File(source)
}
