package app.routes

import com.altatix.client.Json
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.step.FlowStep
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.unittests.report.CaseStatus
import tools.jackson.core.JacksonException
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * The {@code find-bugs} commands: running the checks of a flow, reading issue reports and
 * summarizing the evidence of a run.
 */
class BugHuntCommands(
  /** The stream that inline input is read from. */
  private val input: InputStream,
) {
  private fun hasSpecHeader(flow: MaestroFlow): Boolean = when (flow) {
    is MaestroFlow.File -> SpecHeader.presentInFile(flow.path)
    is MaestroFlow.Draft -> SpecHeader.presentInYaml(flow.yaml)
  }

  /** Runs the Playwright checks for [flow] at [path]. */
  private suspend fun runChecks(
    path: Path,
    flow: MaestroFlow,
  ): RunEvidence = PlaywrightChecks(
    SpecRunFlowRef(SpecRunner(PlaywrightTest(AppPaths.findPlaywrightTest()))),
    PlanReader(findBugsDirectory()),
    findBugsDirectory(),
  ).run(path, flow)

  /** An issue report from its path, or an inline {@code -} read from [input] up to the byte limit. */
  private fun readIssueReport(source: String): IssueReport {
    val text = when (source) {
      "-" -> readBoundedBytes("Issue report").decodeToString()
      else -> try {
        Files.readString(Path.of(source))
      } catch (e: IOException) {
        throw IllegalArgumentException("The report ${source} cannot be read.")
      }
    }
    try {
      return Json.mapper.readValue(text, IssueReport::class.java)
    } catch (jsonException: JacksonException) {
      throw IllegalArgumentException("The report is not the JSON an issue takes: ${jsonException.originalMessage}")
    }
  }

  /** Bounded direct-command input; returns at most 512 KiB, rejecting more without retaining it. */
  private fun readBoundedBytes(what: String): ByteArray {
    val limit = 524288
    // Reading one byte past the limit tells an input of exactly 512 KiB (524288 bytes) from a
    // larger one without reading the rest of the stream.
    val bytes = input.readNBytes(limit + 1)
    if (bytes.size > limit) throw IllegalArgumentException("${what} exceeds 512 KiB.")
    return bytes
  }

  /**
   * Runs [action] with a fresh Maestro handle. The handle is stopped when the action ends, and by a
   * shutdown hook if the JVM exits first.
   */
  private suspend fun runWithShutdownHook(action: suspend (MaestroSession) -> RunEvidence): RunEvidence {
    val runConfig = RunConfig()
    val runtime = Runtime.getRuntime()
    // The hook is registered before the action starts, so a JVM exit during the run still stops
    // the handle.
    val closer = Thread({ closeHandle(runConfig) }, "find-bugs-stop-maestro").apply {
      runtime.addShutdownHook(this)
    }
    return try {
      action(MaestroSession(runConfig, findBugsDirectory(), maestroConfig().resolve()))
    } finally {
      // The nested finally removes the hook even when stopping the handle throws.
      try {
        runConfig.stop()
      } finally {
        // Removing a hook throws IllegalStateException once JVM shutdown has begun, so a failure
        // here is ignored and the hook stops the handle itself.
        runCatching { runtime.removeShutdownHook(closer) }
      }
    }
  }

  /**
   * Every null entry is dropped from the map before it is reported, so empty or default values
   * leave out their key.
   */
  private fun recordRun(evidence: RunEvidence): Int = reportStatus(buildMap<String, Any?> {
    put("status", evidence.status)
    put("id", evidence.id)
    put("test", evidence.flow)
    put("check", evidence.check)
    put("error", evidence.error)
    put("tally", evidence.tally)

    // Only the cases that did not pass; the flat failure list is shown only when there are none.
    val unfinished = evidence.cases.filter { it.status != CaseStatus.PASSED }.ifEmpty { null }
    put("cases", unfinished)
    // The flat failure list is shown only when every case passed or there were no cases.
    put("failures", if (unfinished != null) null else evidence.failures.ifEmpty { null })

    put("page", evidence.page)
    put("session", evidence.session)
    // A false value is left out.
    put("signedInAgain", evidence.signedInAgain.takeIf { it })
    put("signIn", evidence.signIn)
    // Steps are kept only for a run that did not pass.
    put("steps", if (evidence.status != CheckStatus.PASSED) evidence.steps.ifEmpty { null } else null)
    put("pictures", evidence.pictures.ifEmpty { null })

    // The runner is reported when present, otherwise the server.
    put("servedBy", evidence.runner ?: evidence.server)
    put("command", evidence.command)
    // An exit code of 0 is left out.
    put("exitCode", evidence.exitCode?.takeIf { it != 0 })
    // Run time in whole seconds, when both ends are known.
    put("seconds", evidence.endedAt?.let { ended -> evidence.startedAt?.let { (ended - it) / 1000 } })
    put("log", evidence.log)
    put("report", evidence.report)
  }.filterValues { it != null }, status = evidence.status)

  private companion object {
  }

  /** A listener that ignores every event. */
  private object NoOpSink : RunListener {
    override suspend fun onStep(
      index: String,
      summary: String,
      screenshot: String?,
    ) = Unit

    override suspend fun onNote(index: String) = Unit

    override suspend fun onProgress(
      text: String,
      step: Int,
    ) = Unit

    override suspend fun onSteps(steps: List<FlowStep>) = Unit

    override suspend fun onDone(pictures: String) = Unit

    override fun isQuiet(): Boolean = false
  }
}
