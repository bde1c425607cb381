/*
 * Runs a chosen set of a project's test files with the first build tool found in the project root,
 * then turns the exit code, fresh JUnit XML reports and, failing those, the log into one recorded
 * RunEvidence. run gets a new run id and folder from FindBugsRuns, asks commandFor for a Command
 * off the main thread, and hands its args to the TestRunner, which writes the log into that
 * folder. Each Command pairs the arguments with a function that finds its reports under the
 * project root.
 */
package com.altatix.findbugs.engine

import app.routes.FindBugsRuns
import app.routes.RunListener
import app.routes.TestRunner
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.run.Tally
import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.JUnitReport
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs a project's tests with the project's own command (Maven, Gradle, pytest, npm, Go, Cargo or
 * make, found from its build files) and reads its JUnit reports into the run's evidence.
 */
class ProjectEngine(private val runner: TestRunner, private val runs: FindBugsRuns, private val dir: Path) {

    /** The command for the files, and the reports it writes (read only when written by this run). */
    private data class Command(val args: List<String>, val reports: (Path) -> List<Path>)

    /**
     * Draft refs are refused. A command that cannot be found is still recorded, as a BLOCKED run
     * whose start and end times are equal.
     */
    suspend fun run(project: Path, ref: TestRef, device: String?, listener: RunListener): RunEvidence {
        val files = when (ref) {
            is TestRef.Project -> ref.files
            is TestRef.Saved -> listOf(ref.path)
            is TestRef.Draft -> throw IllegalArgumentException("A draft is a flow or a spec, not a test of the project.")
        }
        val (id, folder) = runs.newRun()
        val started = System.currentTimeMillis()
        val command = runInterruptible(Dispatchers.IO) { commandFor(project, files, folder) }
            ?: return runs.record(
                RunEvidence(
                    files.joinToString(" "), CheckStatus.BLOCKED, id,
                    error = "No test command found in $project (no pom.xml, Gradle build, pytest, package.json test script, go.mod, Cargo.toml or Makefile test target).",
                    startedAt = started, endedAt = started, engine = Engine.PROJECT,
                ),
            )
        if (!listener.isQuiet()) listener.onNote(command.args.joinToString(" "))
        val log = folder.resolve("log.txt")
        val exit = runner.run(command.args, project, log)
        val cases = runInterruptible(Dispatchers.IO) {
            // One second of slack keeps reports written just before the start time. Older reports
            // left by earlier builds are ignored.
            JUnitReport.read(command.reports(project).filter { Files.getLastModifiedTime(it).toMillis() >= started - 1000 })
        }
        val failed = cases.filter { it.status == CaseStatus.FAILED || it.status == CaseStatus.ERROR }
        /**
         * A failed case in suite "S" with no message reads "S.name: FAILED". Lines from the log
         * stand in only when no report names a failure but the exit code is nonzero.
         */
        val failures = failed.map { "${it.suite?.let { s -> "$s." } ?: ""}${it.name}: ${it.message ?: it.status}" }
            .ifEmpty { if (exit != 0) logFailures(log) else emptyList() }
        /**
         * Pass or fail follows the exit code alone, so a run without reports is still judged.
         */
        val status = if (exit == 0) CheckStatus.PASSED else CheckStatus.FAILED
        listener.onDone(status.name)
        return runs.record(
            RunEvidence(
                flow = files.joinToString(" "),
                status = status,
                id = id,
                error = if (exit == 0) null else "The tests failed (exit $exit).",
                tally = cases.takeIf { it.isNotEmpty() }?.let {
                    // There is no tally when no report case was read, rather than a tally of
                    // zeros.
                    Tally(it.count { c -> c.status == CaseStatus.PASSED }, failed.size, it.count { c -> c.status == CaseStatus.SKIPPED })
                },
                cases = cases,
                failures = failures,
                command = command.args.joinToString(" "),
                exitCode = exit,
                startedAt = started,
                endedAt = System.currentTimeMillis(),
                log = log.toString(),
                report = folder.resolve("report.xml").takeIf(Files::exists)?.toString(),
                engine = Engine.PROJECT,
            ),
        )
    }

    /** Without a report, the log's lines that tell of a failure (at most ten). */
    private fun logFailures(log: Path): List<String> =
        Files.readAllLines(log).filter { Regex("FAIL|Error|assert", RegexOption.IGNORE_CASE).containsMatchIn(it) }
            .map { it.trim() }.distinct().take(10)

    /**
     * The checks run in this order, so a pom.xml wins over a Gradle build or package.json in the
     * same root.
     */
    private fun commandFor(project: Path, files: List<String>, folder: Path): Command? {
        fun has(name: String) = Files.exists(project.resolve(name))
        // "src/test/FooTest.kt" becomes "FooTest", the filter Maven, Gradle and Cargo take.
        val classes = files.map { Path.of(it).nameWithoutExtension }
        // Takes a subfolder and returns a finder for the XML reports in that subfolder of a given
        // root.
        val xmlIn = { sub: String -> { root: Path -> xmlFiles(root.resolve(sub)) } }
        val report = folder.resolve("report.xml")
        return when {
            has("pom.xml") -> Command(
                listOf("mvn", "-B", "-q", "test", "-Dtest=${classes.joinToString(",")}", "-Dsurefire.failIfNoSpecifiedTests=false"),
                xmlIn("target/surefire-reports"),
            )
            // "*FooTest" matches the class in any package.
            has("build.gradle") || has("build.gradle.kts") -> Command(
                listOf(if (has("gradlew")) "./gradlew" else "gradle", "test") + classes.flatMap { listOf("--tests", "*$it") },
                xmlIn("build/test-results/test"),
            )
            // The report goes into this run's folder, so only pytest runs leave the report.xml
            // that run records.
            files.any { Path.of(it).extension == "py" } || has("pytest.ini") || has("conftest.py") -> Command(
                listOf("python3", "-m", "pytest", "-q", "--junitxml=$report") + files,
                { listOf(report) },
            )
            // Any "test" key in the file counts, not just a script of that name.
            has("package.json") && Files.readString(project.resolve("package.json")).contains("\"test\"") ->
                Command(listOf("npm", "test", "--") + files, { emptyList() })
            // "pkg/a/a_test.go" becomes "./pkg/a", and a file at the root becomes "./.". Files in
            // the same package collapse to one argument.
            has("go.mod") -> Command(listOf("go", "test") + files.map { "./" + (Path.of(it).parent ?: Path.of(".")) }.distinct(), { emptyList() })
            // Only the first name is passed as the filter.
            has("Cargo.toml") -> Command(listOf("cargo", "test") + classes.take(1), { emptyList() })
            // Needs a line that starts with "test:".
            has("Makefile") && Files.readString(project.resolve("Makefile")).contains(Regex("(?m)^test:")) ->
                Command(listOf("make", "test"), { emptyList() })
            else -> null
        }
    }

    /**
     * Lists only the folder's own entries, not its subfolders. A missing folder gives no reports.
     */
    private fun xmlFiles(dir: Path): List<Path> =
        if (dir.isDirectory()) dir.listDirectoryEntries().filter { it.extension == "xml" } else emptyList()
}
