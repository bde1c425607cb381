package app.routes

import com.altatix.diagnostic.go.GoGoroutineCluster
import com.altatix.diagnostic.go.GoGoroutineSnapshot
import com.altatix.diagnostic.go.GoStackFrame

/** Clusters a goroutine dump (panic/SIGQUIT traceback, `debug.Stack`, pprof debug=2) by state and stack. */
object GoroutineParser {
    // "goroutine 18 [chan receive, 12 minutes, locked to thread]:"
    private val header = Regex("""^goroutine (\d+) \[([^\]]*)\]""")
    // "\t/path/file.go:42 +0x1b"; inlined frames carry no offset.
    private val location = Regex("""^\t(.+?):(\d+)(?: \+0x([0-9a-fA-F]+))?""")
    private val minutes = Regex("""^(\d+) minutes?$""")

    /** Categories of goroutines parked on a channel, select or lock, where leaks sit. */
    private val parked = setOf("channel", "select", "lock")

    /** So many parked on one stack, or one parked so long, looks like a leak: healthy waits end in moments. */
    private const val LEAK_COUNT = 10
    private const val LEAK_MINUTES = 10

    private class Goroutine(val id: Long, val state: String, val waitMinutes: Int) {
        val frames = mutableListOf<GoStackFrame>()
        var createdBy: GoStackFrame? = null
    }

    fun parse(dump: String): GoGoroutineSnapshot {
        val goroutines = mutableListOf<Goroutine>()
        var current: Goroutine? = null
        // A function line waits for its location line; after "created by" it is the creator.
        var function: String? = null
        var creator = false
        for (line in dump.lines()) {
            val head = header.find(line)
            val g = current
            when {
                head != null -> {
                    val parts = head.groupValues[2].split(',').map { it.trim() }
                    val wait = parts.firstNotNullOfOrNull { minutes.find(it)?.groupValues?.get(1)?.toInt() } ?: 0
                    current = Goroutine(head.groupValues[1].toLong(), parts.first(), wait).also { goroutines += it }
                    function = null
                }
                g == null -> Unit
                // A blank line ends the goroutine: what follows (exit status, another panic) is not its stack.
                line.isBlank() -> current = null
                line.startsWith("\t") -> {
                    val fn = function ?: continue
                    val loc = location.find(line)?.groupValues
                    val frame = GoStackFrame(fn, loc?.get(1), loc?.get(2)?.toIntOrNull(), loc?.get(3)?.takeIf { it.isNotEmpty() }?.let { "0x$it" }, isSystem(fn))
                    if (creator) g.createdBy = frame else g.frames += frame
                    function = null
                }
                else -> {
                    creator = line.startsWith("created by ")
                    // Go 1.21 adds " in goroutine N" after the creator; arguments follow a called function.
                    function = if (creator) line.removePrefix("created by ").substringBefore(" in goroutine ")
                    else if (line.startsWith("...")) null
                    else line.trim().let { if (it.endsWith(")")) it.substringBeforeLast('(') else it }
                }
            }
        }

        val clusters = goroutines.groupBy { it.state to it.frames.joinToString(" < ") { f -> f.function } }
            .map { (key, members) ->
                val category = categoryOf(key.first)
                val maxWait = members.maxOf { it.waitMinutes }
                GoGoroutineCluster(
                    signature = key.second,
                    state = key.first,
                    category = category,
                    count = members.size,
                    maxWaitMinutes = maxWait,
                    suspectLeak = category in parked && (members.size >= LEAK_COUNT || maxWait >= LEAK_MINUTES),
                    goroutineIds = members.map { it.id },
                    sampleFrames = members.first().frames,
                    createdBy = members.first().createdBy,
                )
            }
            .sortedWith(compareByDescending<GoGoroutineCluster> { it.suspectLeak }.thenByDescending { it.count })
        return GoGoroutineSnapshot(
            total = goroutines.size,
            blocked = clusters.filter { it.category in parked }.sumOf { it.count },
            suspectLeaks = clusters.count { it.suspectLeak },
            clusters = clusters,
        )
    }

    /** Standard-library packages have no dot in their first path element ("net/http"); modules do ("example.com/m"). */
    private fun isSystem(function: String): Boolean =
        if ('/' in function) '.' !in function.substringBefore('/') else function.substringBefore('.') != "main"

    private fun categoryOf(state: String): String {
        val s = state.lowercase()
        return when {
            s.startsWith("chan ") -> "channel"
            s.startsWith("select") -> "select"
            // Go 1.20 names the primitive ("sync.Mutex.Lock", "sync.WaitGroup.Wait"); older ones say semacquire.
            s.startsWith("semacquire") || s.startsWith("sync.") -> "lock"
            s == "io wait" -> "io"
            s in setOf("syscall", "sleep", "running", "runnable") -> s
            // Live pauses carry the debugger's reason ("breakpoint"), not a runtime state.
            else -> "other"
        }
    }
}
