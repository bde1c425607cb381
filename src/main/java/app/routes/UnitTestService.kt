/*
 * Finds a project's unit-test profiles and their tests, runs them in the background and keeps each
 * run's log and result on disk. Profiles come from profiles.json in the project's data folder and
 * from files the project holds. A run goes through start: it is put in runs and announced on
 * attempts, a job runs the command and reads the cases for its framework, then writes run.json and
 * announces the ended attempt. The maps runs, running and stopped are shared by start's job, stop,
 * history and closeAll; stopped is how stop tells the job to end the run as STOPPED.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.unittests.UnitTestProfile
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.JUnitReport
import com.altatix.unittests.report.TestCase
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One test the project defines: [suite] is a pytest file or a Go package folder. */
data class UnitTestItem(val profileId: String, val suite: String, val name: String, val file: String, val line: Int? = null)

/** A profile with the tests it finds; [saved] when the user saved it rather than it being detected. */
data class UnitTestProfileTests(val profile: UnitTestProfile, val saved: Boolean, val tests: List<UnitTestItem>)

/** One run of a profile's tests (the attempt the watch socket reports as it starts and ends). */
data class UnitTestRun(
    val id: String,
    val root: String,
    val profileId: String,
    val framework: String,
    val suite: String,
    val case: String,
    val status: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val exitCode: Int? = null,
    val passed: Int = 0,
    val failed: Int = 0,
    val skipped: Int = 0,
    val cases: List<TestCase> = emptyList(),
)

/** A test of a file, with how it ended in the last run that ran it. */
data class UnitTestFileTest(val name: String, val line: Int, val last: CaseStatus?, val message: String?)

/**
 * The test functions of one file, in file order, each with its outcome in the project's latest
 * finished run.
 */
data class UnitTestFile(val file: String, val tests: List<UnitTestFileTest>)

/** The tests that reach a source file: those of its own test files and those that import it. */
data class UnitTestRadar(val file: String, val tests: List<UnitTestItem>)

/** A case whose outcome differs between two runs of a profile. */
data class UnitTestChange(val suite: String?, val name: String, val before: CaseStatus?, val after: CaseStatus?)

/**
 * base and head are the ids of the runs compared, or null when no such run was found; with no
 * base, every case of head counts as changed from null.
 */
data class UnitTestChanges(val base: String?, val head: String?, val changes: List<UnitTestChange>)

/** Whether a profile's tool runs here. */
data class UnitTestHealth(val profileId: String, val framework: String, val ok: Boolean, val detail: String)

/**
 * Finds, runs and watches the project's unit tests: pytest (its JUnit XML report), Go (`go test
 * -json`) and JUnit reports a build writes. Runs go through [TestRunner]; each run's output and
 * result are kept under [dataDir]/<project key>/runs/<id>.
 */
class UnitTestService(private val dataDir: Path) {
    /**
     * SupervisorJob keeps one failing run job from cancelling the others; closeAll cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Run id to its runner and job, from start until the job ends; stop and closeAll reach the
     * runner through it.
     */
    private val running = ConcurrentHashMap<String, Pair<TestRunner, Job>>()
    /**
     * Runs still going, by id, so history and stop see a run before its run.json exists.
     */
    private val runs = ConcurrentHashMap<String, UnitTestRun>()
    /**
     * Ids that stop was asked to end; start's job removes the id as it finishes and then labels
     * the run STOPPED.
     */
    private val stopped = ConcurrentHashMap.newKeySet<String>()

    // A watcher that connects just after a run starts still sees its attempts.
    private val attempts = MutableSharedFlow<UnitTestRun>(replay = 8, extraBufferCapacity = 64)

    /**
     * A saved profile wins over a detected one of the same id, and saved ones come first; listing
     * pytest tests starts a collection process.
     */
    suspend fun listProfiles(root: Path): List<UnitTestProfileTests> = withContext(Dispatchers.IO) {
        val saved = savedProfiles(root)
        (saved + detect(root).filter { found -> saved.none { it.id == found.id } }).map { profile ->
            UnitTestProfileTests(profile, saved.any { it.id == profile.id }, listTests(root, profile))
        }
    }

    /**
     * The framework must be one of frameworks, and the folder is checked before anything is
     * written.
     */
    suspend fun saveProfile(root: Path, profile: UnitTestProfile) = withContext(Dispatchers.IO) {
        if (profile.id.isBlank() || profile.framework !in frameworks) {
            throw UnitTestException(400, "A profile needs an id and a framework: ${frameworks.joinToString()}.")
        }
        // Throws 404 when dir leaves the project or is not a folder; the path itself is not
        // needed.
        folder(root, profile.dir)
        // A profile saved again replaces the one with its id and moves to the end; the whole file
        // is rewritten.
        val profiles = savedProfiles(root).filter { it.id != profile.id } + profile
        Files.createDirectories(projectDir(root))
        Files.write(projectDir(root).resolve("profiles.json"), Json.mapper.writeValueAsBytes(profiles))
    }

    suspend fun readFile(root: Path, file: String): UnitTestFile = withContext(Dispatchers.IO) {
        val path = projectFile(root, file)
        // history is newest first, so this is the latest finished run of any profile.
        val last = history(root).firstOrNull { it.endedAt != null }
        // Cases are matched by name only, so a case of the same name in another file can give the
        // outcome.
        val tests = testsIn(path).map { (name, line) ->
            val case = last?.cases?.firstOrNull { it.name == name }
            UnitTestFileTest(name, line, case?.status, case?.message)
        }
        UnitTestFile(file, tests)
    }

    suspend fun radar(root: Path, file: String): UnitTestRadar = withContext(Dispatchers.IO) {
        val path = projectFile(root, file)
        // The module is the file name before its first dot: "utils.py" gives "utils".
        val module = path.name.substringBefore('.')
        // Whole word only, so "utils" matches "import utils" but not "myutils"; any mention in the
        // test file counts.
        val word = Regex("\\b${Regex.escape(module)}\\b")
        val tests = listProfiles(root).flatMap { it.tests }.filter { test ->
            val testFile = root.resolve(test.file)
            // A Go test reaches its own package; a Python test the modules it names.
            testFile == path || (path.extension == "go" && testFile.parent == path.parent) ||
                (path.extension == "py" && word.containsMatchIn(Files.readString(testFile)))
        }
        UnitTestRadar(file, tests)
    }

    suspend fun history(root: Path): List<UnitTestRun> = withContext(Dispatchers.IO) {
        // Each run has its folder runs/<id>; one without a run.json is left out.
        val dir = projectDir(root).resolve("runs")
        val kept = if (!dir.isDirectory()) emptyList() else Files.list(dir).use { list ->
            list.toList().map { it.resolve("run.json") }.filter { it.isRegularFile() }
                .map { Json.mapper.readValue(it.toFile(), UnitTestRun::class.java) }
        }
        // A live run of this project replaces a kept run with the same id; all are sorted newest
        // first.
        val live = runs.values.filter { it.root == root.toString() }
        (live + kept.filter { k -> live.none { it.id == k.id } }).sortedByDescending { it.startedAt }
    }

    /** The outcomes that changed between run [base] and run [head] of profile [id] (by default its last two). */
    suspend fun changes(root: Path, id: String, base: String, head: String): UnitTestChanges {
        // A blank id takes finished runs of every profile.
        val finished = history(root).filter { it.endedAt != null && (id.isBlank() || it.profileId == id) }
        // A blank head takes the newest finished run; a named one must be finished, else 404.
        val after = if (head.isBlank()) finished.getOrNull(0) else finished.firstOrNull { it.id == head } ?: unknownRun(head)
        // A blank base takes the newest finished run that started before head; without a head
        // nothing started before 0, so base is null.
        val before = if (base.isBlank()) finished.firstOrNull { it.startedAt < (after?.startedAt ?: 0) }
        else finished.firstOrNull { it.id == base } ?: unknownRun(base)
        // Every (suite, name) pair of either run, once.
        val keys = (before?.cases.orEmpty() + after?.cases.orEmpty()).map { it.suite to it.name }.distinct()
        val changes = keys.mapNotNull { (suite, name) ->
            val was = before?.cases?.firstOrNull { it.suite == suite && it.name == name }?.status
            val now = after?.cases?.firstOrNull { it.suite == suite && it.name == name }?.status
            // A case in only one run compares against null, so it is reported; e.g. PASSED then
            // FAILED, or null then SKIPPED.
            if (was == now) null else UnitTestChange(suite, name, was, now)
        }
        return UnitTestChanges(before?.id, after?.id, changes)
    }

    suspend fun log(root: Path, id: String): String = withContext(Dispatchers.IO) {
        // runDir rejects an id that is not letters, digits and hyphens.
        val log = runDir(root, id).resolve("output.log")
        // unknownRun throws, so a missing log answers 404.
        if (!log.isRegularFile()) unknownRun(id)
        val text = Files.readString(log)
        // Go's log is its JSON events: the text is their output lines.
        if (history(root).firstOrNull { it.id == id }?.framework != "go") text
        else text.lineSequence().filter { it.startsWith("{") }
            .mapNotNull { runCatching { Json.mapper.readTree(it) }.getOrNull()?.get("Output")?.asString() }
            .joinToString("")
    }

    /** Starts a run of [profile] (of one [suite] or [case] when given) and answers it as started. */
    suspend fun run(root: Path, profile: UnitTestProfile, suite: String, case: String): UnitTestRun {
        // Falls back to the given profile when no saved or detected one has its id.
        val known = profileOf(root, profile)
        // An empty target list means the whole profile.
        val targets = if (suite.isBlank() && case.isBlank()) emptyList() else {
            val tests = withContext(Dispatchers.IO) { listTests(root, known) }
                .filter { (suite.isBlank() || it.suite == suite) && (case.isBlank() || it.name == case) }
            // E.g. suite "tests/test_a.py" and case "test_x" give "No test tests/test_a.py::test_x
            // in pytest."
            if (tests.isEmpty()) throw UnitTestException(404, "No test ${listOf(suite, case).filter(String::isNotBlank).joinToString("::")} in ${known.id}.")
            tests
        }
        return start(root, known, suite, case, targets)
    }

    /** Runs again the cases that failed in run [id]. */
    suspend fun rerunFailed(root: Path, id: String): UnitTestRun {
        val previous = history(root).firstOrNull { it.id == id } ?: unknownRun(id)
        // ERROR cases count as failed too, as in finish.
        val failed = previous.cases.filter { it.status == CaseStatus.FAILED || it.status == CaseStatus.ERROR }
        if (failed.isEmpty()) throw UnitTestException(409, "Run $id has no failed test to run again.")
        val profile = profileOf(root, UnitTestProfile(id = previous.profileId))
        // E.g. report case test_y of suite tests.test_a.TestC matches listed item TestC::test_y of
        // tests/test_a.py: the part after the last :: is test_y, and tests/test_a.py becomes
        // tests.test_a.
        val tests = withContext(Dispatchers.IO) { listTests(root, profile) }
        // A report names a pytest case by its dotted module; the listing by its file.
        val targets = failed.mapNotNull { case ->
            tests.firstOrNull { t ->
                t.name.substringAfterLast("::") == case.name && (profile.framework != "pytest" ||
                    case.suite.orEmpty().startsWith(t.suite.removeSuffix(".py").replace('/', '.')))
            }
        }.distinct()
        // Without them the run would take in every test, not the failed ones.
        if (targets.isEmpty()) throw UnitTestException(409, "The failed tests of run $id are no longer in the project.")
        // The case text only labels the run; the targets decide what runs.
        return start(root, profile, "", failed.joinToString(" ") { it.name }, targets)
    }

    fun stop(root: Path, id: String) {
        // Only a run still going in this project can be stopped.
        val run = runs[id]?.takeIf { it.root == root.toString() } ?: throw UnitTestException(404, "No run $id is going on.")
        // Marked before the runner stops, so the job finds the mark however soon it ends.
        stopped += run.id
        running[run.id]?.first?.stop()
    }

    suspend fun health(root: Path): List<UnitTestHealth> = withContext(Dispatchers.IO) {
        // Destructures each entry's first component, its profile.
        listProfiles(root).map { (profile) ->
            val command = when (profile.framework) {
                "pytest" -> program(profile, "python3") + listOf("-m", "pytest", "--version")
                "go" -> program(profile, "go") + "version"
                else -> listOf(profile.command.firstOrNull() ?: "mvn", "--version")
            }
            // ok is exit code 0; the text is the first line of the output.
            val (ok, text) = try {
                val process = ProcessBuilder(command).directory(folder(root, profile.dir).toFile()).redirectErrorStream(true).start()
                // Reading to the end waits until the process closes its output, so the 30-second
                // limit below counts only from then.
                val out = process.inputStream.readAllBytes().decodeToString()
                if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly()
                (process.exitValue() == 0) to out.trim().lineSequence().firstOrNull().orEmpty()
            } catch (e: Exception) {
                // Any failure to start or run the command becomes a failed check with its message.
                false to "${command.first()} cannot be started: ${e.message}"
            }
            UnitTestHealth(profile.id, profile.framework, ok, text)
        }
    }

    /** Every attempt of [root]'s runs, as each starts and ends. */
    fun watch(root: Path): Flow<UnitTestRun> = attempts.filter { it.root == root.toString() }

    fun closeAll() {
        // Each runner is stopped before the scope's jobs are cancelled; a run started later is
        // launched in a cancelled scope and does not run.
        running.values.forEach { it.first.stop() }
        scope.cancel()
    }

    private fun start(root: Path, profile: UnitTestProfile, suite: String, case: String, targets: List<UnitTestItem>): UnitTestRun {
        // Eight characters of a random UUID, all hex digits, which runDir accepts.
        val id = UUID.randomUUID().toString().substring(0, 8)
        val dir = Files.createDirectories(runDir(root, id))
        val started = UnitTestRun(id, root.toString(), profile.id, profile.framework, suite, case, "RUNNING", System.currentTimeMillis())
        // Put in runs before it is announced, so a watcher that looks up the run finds it.
        runs[id] = started
        // start does not suspend, so tryEmit is used rather than emit.
        attempts.tryEmit(started)
        val runner = TestRunner()
        val job = scope.launch {
            val ended = try {
                val report = dir.resolve("report.xml")
                // The runner writes the process output to output.log in the run folder and returns
                // the exit code.
                val exit = runner.run(command(profile, targets, report), folder(root, profile.dir), dir.resolve("output.log"))
                // Cases come from pytest's XML report, the Go JSON events in the log, or the XML
                // files of the build's report folder.
                val cases = when (profile.framework) {
                    "pytest" -> JUnitReport.read(listOf(report))
                    "go" -> goCases(dir.resolve("output.log"))
                    else -> reportFiles(root, profile).let(JUnitReport::read)
                }
                // remove is true only when stop was asked, and it clears the mark.
                finish(started, exit, cases, if (stopped.remove(id)) "STOPPED" else null)
            } catch (e: Exception) {
                // Any failure is appended to the log, and the run ends ERROR with no exit code.
                Files.writeString(dir.resolve("output.log"), "\n${e.message}\n", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND)
                finish(started, null, emptyList(), "ERROR")
            }
            // run.json is written before the run leaves runs, then the ended attempt is announced.
            Files.write(dir.resolve("run.json"), Json.mapper.writeValueAsBytes(ended))
            runs.remove(id)
            running.remove(id)
            attempts.emit(ended)
        }
        // stop uses this entry to reach the runner while the job runs.
        running[id] = runner to job
        return started
    }

    /**
     * A given status wins; otherwise FAILED when any case failed or errored or the exit was not 0
     * (null included): exit 0 with one ERROR case gives FAILED with failed = 1.
     */
    private fun finish(run: UnitTestRun, exit: Int?, cases: List<TestCase>, status: String?): UnitTestRun {
        val failed = cases.count { it.status == CaseStatus.FAILED || it.status == CaseStatus.ERROR }
        return run.copy(
            status = status ?: if (failed > 0 || exit != 0) "FAILED" else "PASSED",
            endedAt = System.currentTimeMillis(), exitCode = exit, cases = cases, failed = failed,
            passed = cases.count { it.status == CaseStatus.PASSED }, skipped = cases.count { it.status == CaseStatus.SKIPPED },
        )
    }

    /**
     * pytest gets ids such as tests/test_a.py::TestC::test_y; Go gets an anchored -run pattern
     * such as ^(TestA|TestB)$ over their packages, or ./... with no targets; a build gets
     * -Dtest=Suite#name,…
     */
    private fun command(profile: UnitTestProfile, targets: List<UnitTestItem>, report: Path): List<String> = when (profile.framework) {
        "pytest" -> program(profile, "python3") + listOf("-m", "pytest", "-q", "-p", "no:cacheprovider", "--junitxml=$report") +
            targets.map { "${it.suite}::${it.name}" }
        "go" -> program(profile, "go") + listOf("test", "-json") +
            (if (targets.isEmpty()) emptyList() else listOf("-run", "^(${targets.map { it.name }.distinct().joinToString("|")})$")) +
            targets.map { goPackage(it.suite) }.distinct().ifEmpty { listOf("./...") }
        else -> profile.command.ifEmpty { throw UnitTestException(400, "A JUnit profile needs the command that writes its reports.") } +
            (if (targets.isEmpty()) emptyList() else listOf("-Dtest=" + targets.joinToString(",") { "${it.suite}#${it.name}" }))
    }

    /**
     * A profile command replaces the default program entirely, arguments included.
     */
    private fun program(profile: UnitTestProfile, default: String) = profile.command.ifEmpty { listOf(default) }

    /**
     * "pkg/db" becomes "./pkg/db"; "." stays as it is.
     */
    private fun goPackage(dir: String) = if (dir == ".") "." else "./$dir"

    /** A Go run's cases from its `-json` events; a failing case's message is its own output. */
    private fun goCases(log: Path): List<TestCase> {
        // Output lines of each (package, test), kept until that test's result event.
        val output = HashMap<Pair<String, String>, StringBuilder>()
        val cases = ArrayList<TestCase>()
        // Lines that are not JSON objects, and events without a Test, give no case.
        Files.readAllLines(log).filter { it.startsWith("{") }.mapNotNull { runCatching { Json.mapper.readTree(it) }.getOrNull() }.forEach { event ->
            val test = event.get("Test")?.asString() ?: return@forEach
            val key = event.get("Package")?.asString().orEmpty() to test
            // Output events only add text: the "=== " and "--- " header lines are dropped, and
            // other actions such as run or pause give no case.
            val status = when (event.get("Action")?.asString()) {
                "output" -> {
                    val line = event.get("Output")?.asString().orEmpty()
                    if (!line.trimStart().startsWith("=== ") && !line.trimStart().startsWith("--- ")) output.getOrPut(key) { StringBuilder() }.append(line)
                    null
                }
                "pass" -> CaseStatus.PASSED
                "fail" -> CaseStatus.FAILED
                "skip" -> CaseStatus.SKIPPED
                else -> null
            } ?: return@forEach
            // Only a case that did not pass gets a message, and only when it printed something.
            val message = output[key]?.toString()?.trim()?.takeIf { status != CaseStatus.PASSED && it.isNotEmpty() }
            // The package is the case's suite; Elapsed is the time Go reports.
            cases += TestCase(test, status, key.first, message, event.get("Elapsed")?.asDouble())
        }
        return cases
    }

    private fun profileOf(root: Path, profile: UnitTestProfile): UnitTestProfile {
        // Saved profiles are looked at first, so a saved one wins over a detected one.
        val known = (savedProfiles(root) + detect(root)).firstOrNull { it.id == profile.id }
        return when {
            known != null -> known
            // An id the project does not know is accepted when the caller's profile has an id and
            // a known framework.
            profile.framework in frameworks && profile.id.isNotBlank() -> profile
            else -> throw UnitTestException(404, "No unit-test profile ${profile.id} in this project.")
        }
    }

    private fun savedProfiles(root: Path): List<UnitTestProfile> {
        val file = projectDir(root).resolve("profiles.json")
        // No file means no saved profiles.
        return if (!file.isRegularFile()) emptyList()
        else Json.mapper.readValue(file.toFile(), Array<UnitTestProfile>::class.java).toList()
    }

    /** The profiles the project's own files call for: pytest files, a Go module, a Maven or Gradle build. */
    private fun detect(root: Path): List<UnitTestProfile> = buildList {
        // pytest is detected when any project file is named test_*.py or *_test.py.
        if (sourceFiles(root).any { isPyTest(it) }) add(UnitTestProfile("pytest", "pytest"))
        if (Files.exists(root.resolve("go.mod"))) add(UnitTestProfile("go", "go"))
        // At most one JUnit profile: a pom.xml wins over a Gradle build.
        if (Files.exists(root.resolve("pom.xml"))) add(UnitTestProfile("junit", "junit", command = listOf("mvn", "-q", "test"), reports = "target/surefire-reports"))
        else if (Files.exists(root.resolve("build.gradle")) || Files.exists(root.resolve("build.gradle.kts"))) {
            add(UnitTestProfile("junit", "junit", command = listOf("gradle", "test"), reports = "build/test-results/test"))
        }
    }

    private fun listTests(root: Path, profile: UnitTestProfile): List<UnitTestItem> {
        // Tests are looked for under the profile's folder, which must lie inside the project.
        val base = folder(root, profile.dir)
        return when (profile.framework) {
            "pytest" -> pytestItems(root, base, profile)
            "go" -> sourceFiles(base).filter { it.name.endsWith("_test.go") }.flatMap { file ->
                val dir = base.relativize(file.parent).toString().ifEmpty { "." }
                // The suite is the package folder relative to the profile folder, "." for the
                // folder itself; the file is relative to the project.
                testsIn(file).map { (name, line) -> UnitTestItem(profile.id, dir, name, rel(root, file), line) }
            }
            // A build's tests are those of its last reports.
            else -> JUnitReport.read(reportFiles(root, profile)).map { UnitTestItem(profile.id, it.suite.orEmpty(), it.name, profile.reports) }
        }
    }

    /** pytest's own collection, so parametrized and class tests are named as pytest runs them. */
    private fun pytestItems(root: Path, base: Path, profile: UnitTestProfile): List<UnitTestItem> {
        // Runs in the profile folder, so the ids it prints are relative to that folder.
        val process = ProcessBuilder(program(profile, "python3") + listOf("-m", "pytest", "--collect-only", "-q", "-p", "no:cacheprovider"))
            .directory(base.toFile()).redirectErrorStream(true).start()
        // Reading to the end waits for the process to close its output, so the 60-second wait
        // applies after that.
        val lines = process.inputStream.bufferedReader().readLines()
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly()
        // Keeps only unindented lines holding "::", the test ids, such as
        // tests/test_a.py::TestC::test_y[1].
        return lines.filter { "::" in it && !it.startsWith(" ") }.map { id ->
            val file = id.substringBefore("::")
            val name = id.substringAfter("::")
            // The line is found by the last segment without its parameters, "test_y" here; the
            // first function of that name in the file gives the line.
            val line = base.resolve(file).takeIf { it.isRegularFile() }?.let { path ->
                testsIn(path).firstOrNull { it.first == name.substringAfterLast("::").substringBefore('[') }?.second
            }
            // The suite is the file relative to the profile folder; file is relative to the
            // project.
            UnitTestItem(profile.id, file, name, rel(root, base.resolve(file)), line)
        }
    }

    /** The test functions a file defines, with their lines. */
    private fun testsIn(file: Path): List<Pair<String, Int>> {
        // Go tests are top-level functions named Test…; Python tests are test… functions at any
        // indent, async or not; other files have none.
        val pattern = when {
            file.name.endsWith("_test.go") -> Regex("^func (Test\\w*)\\(")
            file.extension == "py" -> Regex("^\\s*(?:async\\s+)?def (test\\w*)\\(")
            else -> return emptyList()
        }
        // Lines are numbered from 1.
        return Files.readAllLines(file).mapIndexedNotNull { index, text -> pattern.find(text)?.let { it.groupValues[1] to index + 1 } }
    }

    private fun isPyTest(file: Path) = file.extension == "py" && (file.name.startsWith("test_") || file.name.endsWith("_test.py"))

    private fun reportFiles(root: Path, profile: UnitTestProfile): List<Path> {
        // The reports folder lies under the profile folder; a blank one means that folder itself.
        val dir = folder(root, profile.dir).resolve(profile.reports.ifBlank { "." })
        // Only .xml files directly in the folder, not in its subfolders.
        return if (!dir.isDirectory()) emptyList() else Files.list(dir).use { list -> list.filter { it.extension == "xml" }.toList() }
    }

    /** The project's files, leaving out hidden folders and installed dependencies. */
    private fun sourceFiles(dir: Path): List<Path> = Files.walk(dir).use { walk ->
        walk.filter { path ->
            path.isRegularFile() && dir.relativize(path).none { it.toString().startsWith(".") || it.toString() in skipped }
        }.toList()
    }

    private fun folder(root: Path, dir: String): Path {
        // normalize folds "..", so a dir such as "../x" leaves the project and is refused; a blank
        // dir is the project itself.
        val path = root.resolve(dir).normalize()
        if (!path.startsWith(root) || !path.isDirectory()) throw UnitTestException(404, "No folder $dir in the project.")
        return path
    }

    private fun projectFile(root: Path, file: String): Path {
        val path = root.resolve(file).normalize()
        // Only an existing regular file inside the project is accepted.
        if (file.isBlank() || !path.startsWith(root) || !path.isRegularFile()) throw UnitTestException(404, "No file $file in the project.")
        return path
    }

    /**
     * Slashes also on Windows, so paths compare the same way.
     */
    private fun rel(root: Path, file: Path) = root.relativize(file).toString().replace('\\', '/')

    /**
     * Returns Nothing, so callers use it after ?: or on its own as a guard.
     */
    private fun unknownRun(id: String): Nothing = throw UnitTestException(404, "No unit-test run $id.")

    private fun projectDir(root: Path): Path {
        // The first 8 bytes of the SHA-256 of the root's text, as 16 hex digits; two spellings of
        // one folder get two keys.
        val key = MessageDigest.getInstance("SHA-256").digest(root.toString().toByteArray()).take(8).joinToString("") { "%02x".format(it) }
        return dataDir.resolve(key)
    }

    private fun runDir(root: Path, id: String): Path {
        // Letters, digits and hyphens only, so the id cannot lead out of the runs folder.
        if (!id.matches(Regex("[A-Za-z0-9-]+"))) unknownRun(id)
        return projectDir(root).resolve("runs").resolve(id)
    }

    private companion object {
        val frameworks = listOf("pytest", "go", "junit")
        /**
         * Folder names left out at any depth, as are names starting with a dot.
         */
        val skipped = setOf("node_modules", "venv", "__pycache__", "target", "build", "vendor")
    }
}
