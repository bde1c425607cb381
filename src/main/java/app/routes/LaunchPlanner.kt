/*
 * Turns an armed recording into shell launch commands, one for each runtime the recording carries
 * a hook for: Vite gate, JVM agent, Node import hook, Python path, Go tool or LLDB driver. Each
 * command starts with the recording's environment as KEY=value pairs and passes its interpolated
 * values through shellQuote. Absent hooks yield null entries, which are dropped before the result
 * is wrapped with the recording id.
 */
package app.routes

import com.altatix.bugreview.test.evidence.ArmedRun
import com.altatix.tracer.recording.ArmedRecording

/**
 * Builds the "how to run it under the recorder" commands from an armed recording.
 */
object LaunchPlanner {

    /** One launch command per kind of code the recording can be armed for. */
    fun buildLaunches(armed: ArmedRecording): ArmedRun {
        // Values are quoted but keys go in as they stand; an empty env map gives an empty string,
        // so each command then begins with a space.
        val env = armed.env.entries.joinToString(" ") { (key, value) -> "$key=${shellQuote(value)}" }
        // List order fixes the order of launches in the result.
        val launches =
                listOf(
                        armed.viteLaunch?.let { gate ->
                            ArmedRun.Launch(
                                    "Web app (Vite, replaces npm run dev)",
                                    "$env node ${shellQuote(gate)}",
                            )
                        },
                        armed.agent?.let { jar ->
                            val includes = armed.include.joinToString(";").ifEmpty { "*" }
                            // With no include patterns the agent gets include=*; ["a.*","b"]
                            // becomes include=a.*;b, and because ';' and '*' fall outside the safe
                            // set, the whole -javaagent option is single-quoted as one word.
                            ArmedRun.Launch(
                                    "Java or Kotlin backend",
                                    "$env JAVA_TOOL_OPTIONS=" +
                                            "${shellQuote("-javaagent:$jar=include=$includes")}",
                            )
                        },
                        armed.nodeImport?.let { hook ->
                            ArmedRun.Launch(
                                    "Node.js backend",
                                    "$env NODE_OPTIONS=${shellQuote("--import=$hook")}",
                            )
                        },
                        armed.pythonPath?.let { path ->
                            ArmedRun.Launch(
                                    "Python backend",
                                    "$env PYTHONPATH=${shellQuote(path)}",
                            )
                        },
                        armed.goTool.takeIf { it.isNotEmpty() }?.let { tool ->
                            ArmedRun.Launch(
                                    "Go backend (in front of its go command)",
                                    "$env go run ${tool.joinToString(" ", transform = ::quoteCommandArg)}",
                            )
                        },
                        armed.lldbDriver?.let { script ->
                            ArmedRun.Launch(
                                    "Swift / native tests (LLDB, in front of `-- swift test`)",
                                    "$env python3 ${shellQuote(script)} swift --",
                            )
                        },
                )
        return ArmedRun(armed.recording.id, launches.filterNotNull())
    }

    /** Leaves shell-safe words as they are and single-quotes everything else. */
    private fun shellQuote(value: String): String {
        // For example, /usr/bin/node stays bare, a b becomes 'a b', and an empty value becomes ''.
        if (value.isNotEmpty() && value.all { it.isLetterOrDigit() || it in "/._-:=,+@%" }) return value
        // Each embedded quote ends the quoted run, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'"
    }

    /**
     * Named wrapper so it can be passed as a function reference to joinToString for the Go tool's
     * arguments.
     */
    private fun quoteCommandArg(arg: String) = shellQuote(arg)
}
