/*
 * Drives the iOS Simulator through external tools and turns their output into the result types the
 * review code consumes. Most operations build an `xcrun simctl` command, run it through the
 * injected ProcessRunner, and hand the text output to one of the pure parsers in the companion
 * object. Maestro flows go through a MaestroFlowRunner, and their JUnit report is read from disk
 * afterwards. Crash reports come straight from the `.ips` files in crashDir. The only mutable
 * state is the map of live recorders, so stopRecording works only on a handle returned by
 * startRecording on the same instance.
 */
package com.altatix.cli.review

import com.altatix.bugreview.test.ios.IosEnvironment
import com.altatix.bugreview.test.ios.IosFlowOutcome
import com.altatix.bugreview.test.ios.IosFlowStep
import com.altatix.bugreview.test.ios.IosLogsResult
import com.altatix.bugreview.test.ios.IosRecordingHandle
import com.altatix.bugreview.test.ios.IosSimulatorInfo
import com.altatix.client.Json
import com.altatix.client.response.RunDiagnosticResponse
import com.altatix.mobilepilot.MaestroFlow
import com.altatix.process.ProcessSpec
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.extension
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import org.w3c.dom.Element
import shared.ArtifactStore
import app.routes.HttpStatusException2
import shared.MaestroFlowRunner
import shared.MaestroInstaller
import app.routes.PollingWaiter
import app.routes.ProcessException
import app.routes.ProcessRunner
import app.routes.ProcessRunnerImpl
import app.routes.RunClient
import app.routes.TextSanitizer

/**
 * Implements ArtifactStore on top of simctl and Maestro. Every process and path dependency is a
 * constructor parameter, so tests can swap the runner, the xcrun path, the crash directory and the
 * macOS check; runningOnMacOs is true when the lowercased os.name contains "mac".
 */
internal class IosSimulatorBridge(
    private val runner: RunClient,
    private val maestro: MaestroInstaller,
    private val maestroData: Path,
    private val scope: CoroutineScope,
    private val processes: ProcessRunner = ProcessRunnerImpl(),
    // Full path to xcrun.
    private val xcrunPath: String = "/usr/bin/xcrun",
    // Directory crash reports are read from.
    private val crashDir: Path = Path.of(System.getProperty("user.home"), "Library/Logs/DiagnosticReports"),
    // Whether iOS Simulator support applies at all.
    private val runningOnMacOs: Boolean =
        System
            .getProperty("os.name")
            .lowercase()
            .contains("mac"),
) : ArtifactStore {
    /**
     * Built once at construction, so the Maestro executable is resolved from the installer only at
     * that moment.
     */
    private val maestroRunner = MaestroFlowRunner(runner, maestroData, maestro.executable())
    /**
     * Live recorder processes keyed by PID. startRecording adds to it and stopRecording removes
     * from it; the concurrent map lets those calls arrive from different coroutines.
     */
    private val recordingProcesses = ConcurrentHashMap<Long, PollingWaiter>()

    // ------------------------------------------------------------------
    // Readiness
    // ------------------------------------------------------------------

    override suspend fun checkEnvironment(
        projectPath: Path?,
        bundleId: String?,
    ): IosEnvironment {
        // Checked before any process is spawned, so non-macOS hosts get a plain reason instead of
        // a ProcessException.
        if (!runningOnMacOs) {
            return IosEnvironment(
                available = false,
                reason = "iOS Simulator runs require macOS with Xcode.",
            )
        }
        // Only booted devices are listed, and the JSON form is what parseSimulatorList reads.
        val list =
            try {
                processes.run(
                    ProcessSpec(listOf(xcrunPath, "simctl", "list", "devices", "booted", "--json")),
                    timeout = 8.seconds,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the ProcessException branch so a cancelled check
                // is not reported as a missing Xcode.
                throw e
            } catch (_: ProcessException) {
                return IosEnvironment(
                    available = false,
                    reason = "`xcrun simctl` is not available. Install Xcode Command Line Tools.",
                )
            }
        // Only the first 160 characters of the tool output go into the reason, to keep it short.
        if (!list.ok) {
            return IosEnvironment(
                available = false,
                reason = "Failed to query `xcrun simctl` (${list.output.take(160)}).",
            )
        }
        // Yields an empty list when the JSON cannot be parsed, so the environment can still be
        // reported as available with no simulators.
        val booted = parseSimulatorList(list.output)
        // appInstalled stays null when no bundle id was given, to separate "not asked" from false.
        val simulators =
            booted.map { sim ->
                sim.copy(
                    appInstalled =
                        if (bundleId.isNullOrBlank()) {
                            null
                        } else {
                            isAppInstalled(sim.udid, bundleId)
                        },
                )
            }
        // The flow list is null without a project path and becomes an empty list in the result.
        val maestroReady = runInterruptible(Dispatchers.IO) { maestro.isInstalled() }
        val flows = projectPath?.let { collectFlowFiles(it) }
        return IosEnvironment(
            available = true,
            maestroAvailable = maestroReady,
            simulators = simulators,
            flows = flows ?: emptyList(),
        )
    }

    /**
     * Uses the exit status of get_app_container: true when the container resolves, false when
     * simctl fails, and null when the process itself could not run.
     */
    private suspend fun isAppInstalled(
        udid: String,
        bundleId: String,
    ): Boolean? =
        try {
            processes
                .run(
                    ProcessSpec(listOf(xcrunPath, "simctl", "get_app_container", udid, bundleId)),
                    timeout = 4.seconds,
                ).ok
        } catch (e: CancellationException) {
            throw e
        } catch (_: ProcessException) {
            null
        }

    /**
     * Walks at most three levels below `.maestro` and returns yaml/yml files relative to the
     * project root with forward slashes, sorted. For example, `.maestro/login.yml` is returned as
     * ".maestro/login.yml"; an absent `.maestro` directory gives an empty list.
     */
    private suspend fun collectFlowFiles(projectRoot: Path): List<String> =
        runInterruptible(Dispatchers.IO) {
            val dir = projectRoot.resolve(".maestro")
            if (!Files.isDirectory(dir)) return@runInterruptible emptyList<String>()
            Files.walk(dir, 3).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && it.extension.lowercase() in setOf("yaml", "yml") }
                    .map { projectRoot.relativize(it).toString().replace('\\', '/') }
                    .sorted()
                    .toList()
            }
        }

    // ------------------------------------------------------------------
    // Screenshot
    // ------------------------------------------------------------------

    override suspend fun captureScreenshot(udid: String): ByteArray {
        // The UDID is checked before it becomes a command argument.
        requireValidUdid(udid)
        // simctl writes the PNG to a file path, so a temp file is the hand-off point between the
        // tool and this process.
        val captured = runInterruptible(Dispatchers.IO) { Files.createTempFile("wtfcode-ios-", ".png") }
        try {
            val result =
                processes.run(
                    ProcessSpec(listOf(xcrunPath, "simctl", "io", udid, "screenshot", "--type=png", captured.toString())),
                    timeout = 8.seconds,
                )
            if (!result.ok) {
                error("Simulator screenshot failed for $udid: ${result.output.take(160)}")
            }
            // The PNG is re-encoded as JPEG before returning, so callers never see the raw
            // capture.
            return runInterruptible(Dispatchers.IO) { compressToJpeg(Files.readAllBytes(captured)) }
        } finally {
            // NonCancellable: a cancelled capture still deletes its file.
            withContext(NonCancellable + Dispatchers.IO) { Files.deleteIfExists(captured) }
        }
    }

    // ------------------------------------------------------------------
    // Recording
    // ------------------------------------------------------------------

    override suspend fun startRecording(
        udid: String,
        output: Path,
    ): IosRecordingHandle {
        // The UDID is checked before it becomes a command argument.
        requireValidUdid(udid)
        // The output's parent directory is created because simctl expects the target directory to
        // exist.
        runInterruptible(Dispatchers.IO) { Files.createDirectories(output.parent) }
        val spec =
            ProcessSpec(
                command = listOf(xcrunPath, "simctl", "io", udid, "recordVideo", "--codec=h264", "--force", output.toString()),
                allowFailure = true,
            )
        // Started in the background on the bridge's scope; the call returns as soon as the
        // recorder is launched, without waiting for it to finish.
        val waiter = processes.start(spec, scope)
        // Registering by PID is what lets stopRecording find this waiter later from only the
        // handle.
        recordingProcesses[waiter.pid] = waiter
        return IosRecordingHandle(
            udid = udid,
            output = output,
            startedAtMillis = System.currentTimeMillis(),
            pid = waiter.pid,
        )
    }

    /**
     * Removing the entry first means a second stop for the same handle skips the signal and only
     * checks the file.
     */
    override suspend fun stopRecording(handle: IosRecordingHandle): Path {
        val waiter = recordingProcesses.remove(handle.pid)
        if (waiter != null && waiter.isAlive()) {
            // The recorder is asked to stop with SIGINT through /bin/kill; forcible destruction is
            // only the fallback.
            try {
                processes.run(
                    ProcessSpec(listOf("/bin/kill", "-INT", handle.pid.toString())),
                    timeout = 3.seconds,
                )
            } catch (_: Throwable) {
                // Best effort: the recorder is destroyed below if it does not exit.
            }
            // Waits up to 8 seconds for the recorder to exit. When the wait times out, the result
            // is null and destroy runs.
            withTimeoutOrNull(8_000L) { waiter.waitFor() }
                ?: waiter.destroy()
        }
        // Succeeds only if a regular file exists at the output path; otherwise it throws
        // IllegalStateException.
        return withContext(Dispatchers.IO) {
            if (!Files.isRegularFile(handle.output)) error("Recording file not found: ${handle.output}")
            handle.output
        }
    }

    // ------------------------------------------------------------------
    // Maestro run -> pass/fail + step timeline + artifacts
    // ------------------------------------------------------------------

    override suspend fun runFlow(
        projectPath: Path,
        udid: String,
        flowFile: String?,
        yaml: String?,
    ): IosFlowOutcome {
        // The UDID is checked before the run starts.
        requireValidUdid(udid)
        // Maestro's presence is checked again on every run, so an install made after
        // checkEnvironment is picked up.
        val ready = runInterruptible(Dispatchers.IO) { maestro.isInstalled() }
        if (!ready) {
            return IosFlowOutcome(
                passed = false,
                summary = "Maestro is not installed",
                hint =
                    "Maestro is not installed yet. Install it from Find Bugs (one click) or run " +
                        "`wtfcode find-bugs install maestro`, then rerun `ios_run_flow`.",
            )
        }
        // A named flow file takes precedence over inline yaml when both are given.
        val target =
            if (!flowFile.isNullOrBlank()) {
                MaestroFlow.File(flowFile)
            } else {
                if (yaml.isNullOrBlank()) {
                    return IosFlowOutcome(
                        passed = false,
                        summary = "No flow provided",
                        hint = "Provide `flow` or `yaml`.",
                    )
                }
                MaestroFlow.Draft(yaml)
            }
        // HTTP status failures from the runner become a failed outcome with the message as summary
        // and hint; other exceptions propagate.
        val run =
            try {
                maestroRunner.run(
                    projectRoot = projectPath,
                    flow = target,
                    udid = udid,
                    export = false,
                )
            } catch (e: HttpStatusException2) {
                return IosFlowOutcome(
                    passed = false,
                    summary = e.message,
                    hint = e.message,
                )
            }
        // Suspends until the runs stream emits a list that contains this run's id, then takes that
        // entry for its exit code.
        val response =
            runner
                .runs()
                .first { list -> list.any { it.id == run.run.id } }
                .first { it.id == run.run.id }
        // The report is read only if it exists as a regular file; otherwise junitBytes is null and
        // the outcome relies on the exit code alone.
        val junitBytes =
            runInterruptible(Dispatchers.IO) {
                val report = run.report
                report.takeIf { Files.isRegularFile(it) }?.let { Files.readAllBytes(it) }
            }
        val timeline = junitBytes?.let { parseJunit(it) }
        // A null exit code counts as failure, because null is not equal to 0.
        val passed = response.exitCode == 0 && (timeline == null || timeline.failed == 0)
        // Example: exit 0 with 3 passing cases gives "Passed 3 Maestro cases". One failed case out
        // of 3 gives "Failed (1/3 Maestro cases)". A nonzero exit with all cases passing gives
        // "Failed (0/3 Maestro cases)".
        val summary =
            when {
                timeline != null && passed ->
                    "Passed ${timeline.steps.size} Maestro case${if (timeline.steps.size == 1) "" else "s"}"
                timeline != null -> "Failed (${timeline.failed}/${timeline.steps.size} Maestro cases)"
                passed -> "Maestro flow passed"
                else -> "Maestro flow failed (exit ${response.exitCode ?: 1})"
            }
        return IosFlowOutcome(
            passed = passed,
            summary = summary,
            steps = timeline?.steps ?: emptyList(),
            junitXml = junitBytes,
            firstFailure = timeline?.firstFailure,
        )
    }

    // ------------------------------------------------------------------
    // Logs
    // ------------------------------------------------------------------

    override suspend fun fetchLogs(
        udid: String,
        bundleId: String?,
        sinceMillis: Long,
    ): IosLogsResult {
        // The UDID is checked before it becomes a command argument.
        requireValidUdid(udid)
        // The start time is formatted in the host's default zone to the second; for instance,
        // epoch 0 in UTC becomes "1970-01-01 00:00:00".
        val since =
            Instant
                .ofEpochMilli(sinceMillis)
                .atZone(ZoneId.systemDefault())
                .format(LOG_TIME_FORMAT)
        // Without a bundle id, every error or fault entry on the device is selected. With one, the
        // match is on subsystem equal to the bundle id or process equal to its last segment; for
        // example, "com.example.shop" gives process "shop".
        val predicate =
            if (bundleId.isNullOrBlank()) {
                "messageType IN {error, fault}"
            } else {
                val process = bundleId.substringAfterLast('.')
                "(subsystem == \"$bundleId\" OR process == \"$process\") AND messageType IN {error, fault}"
            }
        val args =
            listOf(
                xcrunPath,
                "simctl",
                "spawn",
                udid,
                "log",
                "show",
                "--style",
                "json",
                "--start",
                since,
                "--predicate",
                predicate,
            )
        // Any failure to run or a nonzero exit leaves this as an empty string, which
        // parseLogEntries turns into an empty list.
        val unifiedRaw =
            try {
                val result =
                    processes.run(
                        ProcessSpec(args),
                        timeout = 12.seconds,
                    )
                if (result.ok) result.output else ""
            } catch (e: CancellationException) {
                throw e
            } catch (_: ProcessException) {
                ""
            }
        val unified = parseLogEntries(unifiedRaw)
        val crashes = runInterruptible(Dispatchers.IO) { readCrashReports(bundleId, sinceMillis) }
        // Crash reports go first so they survive the cap of 60 combined entries.
        val entries = (crashes + unified).take(60)
        // One line per entry as "[kind] summary", with an indented detail line when present.
        val console =
            buildString {
                entries.forEach { entry ->
                    append("[${entry.kind}] ${entry.summary}").append('\n')
                    entry.detail?.let { append("  $it").append('\n') }
                }
            }.trimEnd()
        return IosLogsResult(entries = entries, console = console)
    }

    /**
     * Picks at most the 5 newest `.ips` files modified at or after sinceMillis, and returns one
     * crash diagnostic for each file that can be read and matches the bundle filter.
     */
    private fun readCrashReports(
        bundleId: String?,
        sinceMillis: Long,
    ): List<RunDiagnosticResponse> {
        if (!Files.isDirectory(crashDir)) return emptyList()
        // The last segment of the bundle id, lowercased, is used as a fallback match against the
        // app name.
        val needle = bundleId?.substringAfterLast('.')?.lowercase()
        val recent =
            Files.list(crashDir).use { stream ->
                stream
                    .filter {
                        Files.isRegularFile(it) &&
                            it.extension.lowercase() == "ips" &&
                            Files.getLastModifiedTime(it).toMillis() >= sinceMillis
                    }.sorted(Comparator.comparingLong<Path> { Files.getLastModifiedTime(it).toMillis() }.reversed())
                    .limit(5L)
                    .toList()
            }
        // Unreadable files are dropped rather than failing the whole fetch.
        return recent.mapNotNull { file ->
            val text = runCatching { Files.readString(file) }.getOrNull() ?: return@mapNotNull null
            // First line of an .ips file is a JSON header carrying the
            // app name and bundle id; the remainder is the report body.
            val firstLine = text.lineSequence().firstOrNull()?.trim().orEmpty()
            // A header that is not JSON leaves header null; the file name then stands in for the
            // app name and no bundle filtering applies.
            val header = runCatching { Json.mapper.readTree(firstLine) }.getOrNull()
            val appName =
                header
                    ?.path("app_name")
                    ?.asString("")
                    ?.takeIf { it.isNotBlank() } ?: file.fileName.toString()
            val fileBundle = header?.path("bundleID")?.asString("")?.takeIf { it.isNotBlank() }
            // A file is skipped only when both ids are known, they differ ignoring case, and the
            // app name does not contain the last bundle segment.
            if (bundleId != null &&
                fileBundle != null &&
                !fileBundle.equals(bundleId, ignoreCase = true) &&
                !appName.lowercase().contains(needle ?: "")
            ) {
                return@mapNotNull null
            }
            // The detail holds the 12 lines that follow the header, and is dropped when blank.
            RunDiagnosticResponse(
                kind = "ios_crash",
                level = "error",
                timestamp = Files.getLastModifiedTime(file).toMillis(),
                summary = TextSanitizer.sanitize("iOS crash: $appName (${file.fileName})"),
                detail = TextSanitizer.sanitize(text.lines().drop(1).take(12).joinToString("\n")).takeIf { it.isNotBlank() },
            )
        }
    }

    // ------------------------------------------------------------------
    // Compression
    // ------------------------------------------------------------------

    private fun compressToJpeg(bytes: ByteArray): ByteArray {
        // ImageIO.read returns null when no reader recognises the bytes, which is turned into an
        // error here.
        val source = ImageIO.read(ByteArrayInputStream(bytes)) ?: error("Could not decode simulator screenshot PNG.")
        // JPEG has no alpha channel, so the image is redrawn onto an RGB canvas first.
        val rgb = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
        val graphics = rgb.createGraphics()
        // Filling with black first means any transparent pixels come out black instead of
        // undefined.
        graphics.color = Color.BLACK
        graphics.fillRect(0, 0, source.width, source.height)
        graphics.drawImage(source, 0, 0, null)
        graphics.dispose()
        val out = ByteArrayOutputStream()
        // Takes the first registered JPEG writer; next() throws if none exists.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val imageOut = ImageIO.createImageOutputStream(out)
        try {
            writer.output = imageOut
            val params = writer.defaultWriteParam
            params.compressionMode = ImageWriteParam.MODE_EXPLICIT
            // Quality is set explicitly, which requires the explicit compression mode set on the
            // line above.
            params.compressionQuality = 0.78f
            writer.write(null, IIOImage(rgb, null, null), params)
        } finally {
            // The writer is disposed, and the stream closed so its bytes reach out, even when
            // encoding throws.
            writer.dispose()
            imageOut.close()
        }
        return out.toByteArray()
    }

    companion object {
        /**
         * Matches the 8-4-4-4-12 hexadecimal UUID form, either case; matches() requires the whole
         * string to fit.
         */
        private val UDID_PATTERN =
            Regex("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")

        /**
         * Second-level timestamps in the form passed to `log show --start`.
         */
        private val LOG_TIME_FORMAT =
            DateTimeFormatter
                .ofPattern("yyyy-MM-dd HH:mm:ss")

        /**
         * Throws IllegalArgumentException for anything that is not a full UUID, before the value
         * reaches a command line.
         */
        fun requireValidUdid(udid: String) {
            require(UDID_PATTERN.matches(udid)) { "Invalid iOS simulator UDID: $udid" }
        }

        /**
         * Reads simctl's JSON device map keyed by runtime identifier and keeps only devices in
         * state "Booted" with a valid UDID. Unparseable or unexpected input gives an empty list.
         */
        fun parseSimulatorList(text: String): List<IosSimulatorInfo> {
            val root = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return emptyList()
            val devices = root.path("devices")
            if (!devices.isObject) return emptyList()
            val result = mutableListOf<IosSimulatorInfo>()
            for ((runtimeKey, devicesForRuntime) in devices.properties()) {
                // Example: a key ending in "SimRuntime.iOS-17-2" gives runtime "17.2". Keys
                // without the iOS marker give a blank string, which becomes null.
                val major = runtimeKey.substringAfter("SimRuntime.iOS-", "").replace('-', '.').ifBlank { null }
                if (!devicesForRuntime.isArray) continue
                for (index in 0 until devicesForRuntime.size()) {
                    val device = devicesForRuntime.get(index)
                    if (device.path("state").asString("") != "Booted") continue
                    // Devices whose udid fails the pattern are skipped, not reported.
                    val udid = device.path("udid").asString("").takeIf { UDID_PATTERN.matches(it) } ?: continue
                    // The name falls back to the UDID when missing.
                    result +=
                        IosSimulatorInfo(
                            udid = udid,
                            name = device.path("name").asString(udid),
                            runtime = major,
                        )
                }
            }
            return result
        }

        /**
         * Turns a JUnit XML report into one step per testcase element, plus a count of failed
         * cases and the first failure message. It returns null when the XML cannot be parsed.
         */
        fun parseJunit(bytes: ByteArray): ParsedJunit? {
            val factory =
                DocumentBuilderFactory.newInstance().apply {
                    // Secure processing is on and DOCTYPE declarations are refused, so any report
                    // that declares a DTD fails to parse and yields null.
                    setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true)
                    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                    isXIncludeAware = false
                    isExpandEntityReferences = false
                }
            val document =
                runCatching { factory.newDocumentBuilder().parse(ByteArrayInputStream(bytes)) }
                    .getOrNull() ?: return null
            val caseNodes = document.getElementsByTagName("testcase")
            val steps = mutableListOf<IosFlowStep>()
            var failed = 0
            var firstFailure: String? = null
            for (index in 0 until caseNodes.length) {
                val node = caseNodes.item(index) as? Element ?: continue
                // An unnamed case gets its 1-based position, e.g. index 0 becomes "case-1".
                val name = node.getAttribute("name").ifBlank { "case-${index + 1}" }
                val failure = node.getElementsByTagName("failure").item(0) as? Element
                val errorElement = node.getElementsByTagName("error").item(0) as? Element
                // A failure element takes precedence over an error element, and either one marks
                // the case failed.
                val detail = failure ?: errorElement
                if (detail != null) {
                    failed += 1
                    // The message falls back from the message attribute to the element text, then
                    // to "Assertion failed".
                    val message =
                        detail
                            .getAttribute("message")
                            .ifBlank { detail.textContent.trim() }
                            .ifBlank { "Assertion failed" }
                    // Only the earliest failing case in document order is kept as firstFailure.
                    if (firstFailure == null) firstFailure = message
                    steps += IosFlowStep(name, passed = false, message = message)
                } else {
                    steps += IosFlowStep(name, passed = true)
                }
            }
            return ParsedJunit(steps, failed, firstFailure)
        }

        /**
         * Parses the JSON array printed by `log show --style json` into diagnostics, dropping
         * empty messages and repeats. Blank or non-array input yields an empty list.
         */
        fun parseLogEntries(text: String): List<RunDiagnosticResponse> {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return emptyList()
            val root = runCatching { Json.mapper.readTree(trimmed) }.getOrNull() ?: return emptyList()
            if (!root.isArray) return emptyList()
            val seen = HashSet<String>()
            val result = mutableListOf<RunDiagnosticResponse>()
            for (index in 0 until root.size()) {
                val entry = root.get(index)
                val message = entry.path("eventMessage").asString("").trim()
                if (message.isEmpty()) continue
                val sanitized = TextSanitizer.sanitize(message)
                // Deduplication compares sanitized text, so messages that differ only in what the
                // sanitizer changes count as one.
                if (!seen.add(sanitized)) continue
                // A missing messageType defaults to "Error", which maps to level "error".
                val type = entry.path("messageType").asString("Error").lowercase()
                val subsystem = entry.path("subsystem").asString("").takeUnless { it.isBlank() }
                val firstLine = sanitized.lines().first()
                // With a subsystem prefix the first line is cut to 200 characters, and without one
                // to 220, to keep summaries short.
                val summary = if (subsystem != null) "$subsystem: ${firstLine.take(200)}" else firstLine.take(220)
                val level = if (type == "fault" || type == "error") "error" else "warning"
                // The full text is kept as detail only when the summary would have lost something:
                // the text is longer than 220 characters or spans several lines.
                val detail = sanitized.takeIf { it.length > 220 || it.contains('\n') }
                result +=
                    RunDiagnosticResponse(
                        kind = "ios_log_error",
                        level = level,
                        summary = summary,
                        detail = detail,
                    )
                // Stops at 60 entries, the same cap fetchLogs applies to the combined list.
                if (result.size >= 60) break
            }
            return result
        }

        /**
         * Result of parseJunit: steps in document order, the number that failed, and the first
         * failure message, which is null when none failed.
         */
        data class ParsedJunit(
            val steps: List<IosFlowStep>,
            val failed: Int,
            val firstFailure: String?,
        )
    }
}
