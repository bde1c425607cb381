package app.routes

import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

/**
 * The defaults read the real process environment and stdin; passing a map and a stream instead
 * lets the commands run without either.
 */
class BugHuntCommands(
    private val env: Map<String, String> = System.getenv(),
    private val input: InputStream = System.`in`,
) {
    /**
     * An unset or blank WTFCODE_APP leaves app null rather than building a client from an empty
     * value.
     */
    private val app = env["WTFCODE_APP"]?.takeIf { it.isNotBlank() }?.let(::FindBugsClient)
    /**
     * Without a non-blank WTFCODE_SELF, the command falls back to the literal "wtfcode find-bugs".
     */
    private val command = env["WTFCODE_SELF"]?.takeIf { it.isNotBlank() }
        ?.let { "${ShellQuoting.quoteShellArg(it)} find-bugs" } ?: "wtfcode find-bugs"

    fun runCli(args: List<String>): Int {
        // Help is shown only when the flag is the sole argument; "--help" followed by anything
        // else goes on to processNames as a command name.
        if (args.isEmpty() || args == listOf("--help") || args == listOf("-h")) {
            println(
                """
            Usage:
              wtfcode find-bugs guide [<page>]                           How to hunt for bugs with these commands, short: read it first; a page is one topic of it (plan, run, issue…) or a skill (how to write one kind of test)
              wtfcode find-bugs knowledge <folder>                       What earlier hunts learned about the app, each fact with whether it still holds
              wtfcode find-bugs learn <folder> <facts.json|->            Keep what a run taught you about the app; a known key is updated
              wtfcode find-bugs forget <folder> <key>                    Forget a fact that no longer holds
              wtfcode find-bugs changes <folder> [<base> <head>]         Resolve a Git review range
              wtfcode find-bugs setup                                    What this machine lacks before tests can run
              wtfcode find-bugs install <need>                           Fetch a need the app can install (maestro, chromedriver)
              wtfcode find-bugs runners <folder>                         The folder's saved runners, with their state and address
              wtfcode find-bugs start <folder> <runner|->                Ask the person to start a runner; - reads one written from the code
              wtfcode find-bugs stop <folder> <runner>                   Stop a runner
              wtfcode find-bugs sign-in <folder> <name> <url>            Ask the person to sign in themselves at a local address; tests start from it with // session: by-hand:<name>
              wtfcode find-bugs origins                                  Discover running local HTTP apps
              wtfcode find-bugs devices                                  Discover Android devices and booted iOS simulators
              wtfcode find-bugs tests <folder>                           List the saved tests (.maestro, .playwright) with their last results
              wtfcode find-bugs plan <folder> <plan.json|->              Write the hunt's plan: each change with its level (UNIT, INTEGRATION, UI) and why
              wtfcode find-bugs skip <folder> <line> <why>               Say why a line of the plan is not checked
              wtfcode find-bugs hunt <folder>                            Each line of the plan with what its runs showed
              wtfcode find-bugs test <folder> <test file>... [--check <line>[,<line>]] [--wait <seconds>]
                                                                         Run the project's own tests with its own command, as a runner
              wtfcode find-bugs run <folder> <test> [<device>] [--check <line>[,<line>]] [--wait <seconds>]
                                                                         Run a test: a project test file with its own command, a Playwright spec or a flow with a url in
                                                                         headless Chrome, a flow with an appId on a device that has its app; past the wait (90 s) it prints
                                                                         RUNNING and goes on in the app
              wtfcode find-bugs result <folder> <run id> [--wait <seconds>]
                                                                         Wait for a run's verdict, or read a kept one
              wtfcode find-bugs requirements <folder>                    What the person says the app is meant to do: files of the folder and pasted text
              wtfcode find-bugs issue <folder> <report.json|->           Report a bug a run showed
              wtfcode find-bugs web <folder> <flow.yaml|->               Run a flow in headless Chrome
              wtfcode find-bugs mobile <folder> <flow.yaml|-> <device>   Run a flow on the named device

            Use - to read a test or a report from stdin. Every command prints JSON.

            Exit status: 0 success, 1 failed check, 2 invalid input, 3 blocked, 4 still running (run `next`).
                """.trimIndent()
            )
            return 0
        }
        return try {
            // The first argument picks the command and the rest are its arguments; runBlocking
            // lets the suspending handler hand back a plain exit code.
            runBlocking { processNames(args.first(), args.drop(1)) }
        } catch (problem: CancellationException) {
            // Must stay ahead of the catch-all below: otherwise a coroutine cancellation would be
            // swallowed and reported as exit 3 instead of propagating.
            throw problem
        } catch (problem: IllegalArgumentException) {
            // Exit 2 matches "invalid input" in the usage text, so bad arguments are reported
            // distinctly from failures.
            System.err.println(problem.message); 2
        } catch (problem: FindBugsException) {
            // Only status 400 counts as invalid input (exit 2); any other status from the client
            // is treated as blocked (exit 3).
            System.err.println(problem.message); if (problem.status == 400) 2 else 3
        } catch (problem: Exception) {
            // Some exceptions carry no message, so the class name is printed rather than the word
            // "null".
            System.err.println(problem.message ?: problem.javaClass.simpleName); 3
        }
    }

    private companion object
}
