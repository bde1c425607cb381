/*
 * Runs one browser test and keeps it as a run. `run` takes a fresh id and folder from `runs`, lets
 * `specOf` turn the test into either a Playwright spec file or flow YAML text, and streams that to
 * the injected runner, gathering each step and the final verdict. It then records one
 * `RunEvidence`, whose engine is PLAYWRIGHT when a spec file ran and CHROME otherwise.
 */
package com.altatix.findbugs.run

import app.routes.FindBugsRuns
import com.altatix.automator.spec.SpecEvent
import com.altatix.automator.spec.SpecRun
import com.altatix.findbugs.engine.Engine
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible

/**
 * Runs a browser test in headless Chromium through [run] (a flow with a url, or a Playwright spec)
 * and keeps its evidence, steps and pictures as a run under [runs].
 */
class PlaywrightChecks(
    private val run: (SpecRun) -> Flow<SpecEvent>,
    private val runs: FindBugsRuns,
    private val dir: Path,
) {
    suspend fun run(path: Path, flow: MaestroFlow): RunEvidence {
        val (id, folder) = runs.newRun()
        // Saved tests are named by their given path; drafts by the word "draft".
        val name = (flow as? MaestroFlow.File)?.path ?: "draft"
        // `specOf` reads or writes files, so it runs on the IO dispatcher; the pair holds exactly
        // one non-null side.
        val spec = runInterruptible(Dispatchers.IO) { specOf(path, flow, id) }
        val started = System.currentTimeMillis()
        val steps = mutableListOf<com.altatix.findbugs.step.FlowStep>()
        // Holds the latest Done event, so a later one replaces an earlier one.
        var done: SpecEvent.Done? = null
        run(SpecRun(id, name, path, folder, yaml = spec.second, spec = spec.first)).collect { event ->
            when (event) {
                is SpecEvent.Step -> steps += event.step
                is SpecEvent.Done -> done = event
            }
        }
        // A stream that closes with no Done event counts as a failed run.
        val end = done ?: SpecEvent.Done(CheckStatus.FAILED, "The browser run ended without a verdict.")
        return runs.record(
            RunEvidence(
                flow = name,
                status = end.status,
                id = id,
                error = end.error,
                failures = listOfNotNull(end.error.takeIf { end.status == CheckStatus.FAILED }),
                page = end.page,
                steps = steps,
                pictures = end.pictures,
                command = end.command,
                startedAt = started,
                endedAt = System.currentTimeMillis(),
                log = folder.resolve("log.txt").takeIf(Files::exists)?.toString(),
                engine = if (spec.first != null) Engine.PLAYWRIGHT else Engine.CHROME,
            ),
        )
    }

    /** A Playwright spec's file (a draft one written under [dir]), or a flow's YAML text. */
    private fun specOf(path: Path, flow: MaestroFlow, id: String): Pair<Path?, String?> = when (flow) {
        is MaestroFlow.File -> {
            // The path is tried under the project `path` first, then as given; if neither is a
            // regular file, `run` throws before anything is recorded.
            val file = path.resolve(flow.path).takeIf(Files::isRegularFile) ?: Path.of(flow.path).takeIf(Files::isRegularFile)
                ?: throw IllegalArgumentException("The test ${flow.path} does not exist.")
            // A name ending in .js, .ts, .cjs, .mjs, .cts or .mts is a spec file, e.g.
            // "login.spec.ts" gives (file, null); any other file is read as YAML.
            if (Regex(".*\\.[cm]?[jt]s$").matches(file.toString())) file to null else null to Files.readString(file)
        }
        is MaestroFlow.Draft ->
            if (flow.yaml.contains("@playwright/test")) {
                // A Playwright draft is written to drafts/<id>.spec.ts, so each run gets its own
                // file.
                Files.writeString(Files.createDirectories(dir.resolve("drafts")).resolve("$id.spec.ts"), flow.yaml) to null
            } else {
                null to flow.yaml
            }
    }
}
