package app.routes

import com.altatix.cli.findbugs.RunAnswer
import com.altatix.client.Json
import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.step.FlowStep
import java.nio.file.Path

internal class BugHuntCommands(
    private val command: String,
) {

    /** Answers for whatever the run produced: a verdict, or a pointer back here while the test is still going. */
    private fun reportRunAnswer(path: Path, answer: RunAnswer): Int =
        when (answer) {
            is RunAnswer.Done -> recordRun(answer.evidence)
            is RunAnswer.Going -> {
                println(
                    Json.write(
                        mapOf(
                            "status" to "RUNNING",
                            "id" to answer.id,
                            "next" to "$command result ${CliLauncher.quoting.quoteShellArg(path.toString())} ${answer.id}",
                            "message" to
                                "The test is still running in the app. Run `next` to wait for its verdict; nothing is lost meanwhile.",
                        ),
                    ),
                )
                // Exit code 4 means only "still running", distinct from the 3 shared by a stopped
                // run and a blocked check.
                4
            }
            is RunAnswer.Stopped -> {
                println(
                    Json.write(
                        mapOf(
                            "status" to "STOPPED",
                            "id" to answer.id,
                            "error" to "The run was stopped before its verdict. Run the test again.",
                        ),
                    ),
                )
                3
            }
        }

    /** Removes one option and its value, naming a missing value instead of silently ignoring it. */
    private fun takeOption(args: List<String>, option: String): Pair<String?, List<String>> {
        val index = args.indexOf(option)
        if (index < 0) return null to args
        // A blank value or one starting with `--` counts as missing, so `--name --other` throws
        // rather than swallowing the next option as the value.
        val value = args.getOrNull(index + 1)?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("--") }
            ?: throw IllegalArgumentException("$option takes a value.")
        // Only the first occurrence and its value are dropped; a repeated option stays in the list
        // for later parsing.
        return value to args.filterIndexed { i, _ -> i != index && i != index + 1 }
    }

    /** Removes `--wait` and its seconds; 90 seconds when the option is absent. */
    private fun takeWaitSeconds(args: List<String>): Pair<Long, List<String>> {
        val index = args.indexOf("--wait")
        if (index < 0) return 90L to args
        // A non-numeric or out-of-range value throws instead of falling back to 90; for example
        // `--wait 5` fails while `--wait 600` is accepted.
        val seconds = args.getOrNull(index + 1)?.toLongOrNull()?.takeIf { it in 10L..600L }
            ?: throw IllegalArgumentException("--wait takes seconds, from 10 to 600.")
        return seconds to args.filterIndexed { i, _ -> i != index && i != index + 1 }
    }

    /** Prints the payload as JSON and returns the exit code for the status. */
    private fun reportStatus(payload: Any, status: CheckStatus = CheckStatus.PASSED): Int {
        println(Json.write(payload))
        return when (status) {
            CheckStatus.PASSED -> 0
            CheckStatus.FAILED -> 1
            CheckStatus.BLOCKED -> 3
        }
    }

    companion object {

        private fun locateRef(path: Path, ref: TestRef): String = RefLocator.locate(path, ref)
    }

    /** Listener that ignores every event. */
    private object NoOpSink : RunListener {
        override suspend fun onStep(id: String, status: String, title: String) = Unit
        override suspend fun onNote(text: String) = Unit
        override suspend fun onProgress(label: String, remaining: Int) = Unit
        override suspend fun onSteps(steps: List<FlowStep>) = Unit
        override suspend fun onLine(text: String) = Unit
        override fun isQuiet(): Boolean = false
    }
}
