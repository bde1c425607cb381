package app.routes

import com.altatix.diagnostic.go.GoGoroutineCluster
import com.altatix.diagnostic.go.GoGoroutineSnapshot
import com.altatix.diagnostic.go.GoStackFrame

/**
 * Reads a goroutine dump (a panic or SIGQUIT traceback with GOTRACEBACK=all, `debug.Stack`, or
 * `/debug/pprof/goroutine?debug=2`) and clusters the goroutines by state and stack, so a thousand
 * identical parked workers read as one line.
 */
object GoroutineParser {
    // "goroutine 18 [chan receive, 12 minutes, locked to thread]:"
    private val header = Regex("""^goroutine (\d+) \[([^\]]*)\]:?\s*$""")
    // "\t/path/file.go:42 +0x1b" (inlined frames carry no offset)
    private val location = Regex("""^\s+(.+?):(\d+)(?: \+0x([0-9a-fA-F]+))?.*$""")
    private val minutes = Regex("""^(\d+) minutes?$""")

    /** A cluster of at least this many goroutines parked on one stack is a suspected leak … */
    private const val LEAK_COUNT = 10

    /** … and so is one parked this long: healthy waits on a channel or lock end in moments. */
    private const val LEAK_MINUTES = 10

    /** Frames of one goroutine kept in a cluster, enough to recognise the code path. */
    private const val SAMPLE_FRAMES = 12

    private class Goroutine(val id: Long, val state: String, val waitMinutes: Int) {
        val frames = mutableListOf<GoStackFrame>()
        var createdBy: GoStackFrame? = null
    }

    fun parse(dump: String): GoGoroutineSnapshot {
        val goroutines = mutableListOf<Goroutine>()
        var current: Goroutine? = null
        // A function line waits for its location line; "created by" fills createdBy instead.
        var pendingFunction: String? = null
        var pendingCreator = false
        for (raw in dump.lineSequence()) {
            val line = raw.trimEnd()
            val head = header.find(line)
            if (head != null) {
                val parts = head.groupValues[2].split(',').map { it.trim() }
                val wait = parts.firstNotNullOfOrNull { minutes.find(it)?.groupValues?.get(1)?.toInt() } ?: 0
                current = Goroutine(head.groupValues[1].toLong(), parts.first(), wait).also { goroutines += it }
                pendingFunction = null
                continue
            }
            val g = current ?: continue
            if (line.isBlank()) {
                // A blank line ends the goroutine; text after it (exit status, the next panic) is not its stack.
                current = null
                continue
            }
            val loc = location.find(line)
            if (raw.startsWith("\t")) {
                val fn = pendingFunction ?: continue
                val frame = GoStackFrame(
                    function = fn,
                    file = loc?.groupValues?.get(1),
                    line = loc?.groupValues?.get(2)?.toIntOrNull(),
                    offset = loc?.groupValues?.get(3)?.takeIf { it.isNotEmpty() }?.let { "0x$it" },
                    system = isSystem(fn),
                )
                if (pendingCreator) g.createdBy = frame else g.frames += frame
                pendingFunction = null
                continue
            }
            pendingCreator = line.startsWith("created by ")
            pendingFunction = if (pendingCreator) {
                // Go 1.21 adds " in goroutine N" after the creator's name.
                line.removePrefix("created by ").substringBefore(" in goroutine ")
            } else if (line.startsWith("...")) {
                null
            } else {
                functionName(line)
            }
        }

        val clusters = goroutines
            .groupBy { it.state to signature(it.frames) }
            .map { (key, members) ->
                val category = categoryOf(key.first)
                val maxWait = members.maxOf { it.waitMinutes }
                val parked = category in BLOCKED
                GoGoroutineCluster(
                    signature = key.second,
                    state = key.first,
                    category = category,
                    count = members.size,
                    maxWaitMinutes = maxWait,
                    suspectLeak = parked && (members.size >= LEAK_COUNT || maxWait >= LEAK_MINUTES),
                    goroutineIds = members.map { it.id },
                    sampleFrames = members.first().frames.take(SAMPLE_FRAMES),
                    createdBy = members.first().createdBy,
                )
            }
            .sortedWith(compareByDescending<GoGoroutineCluster> { it.suspectLeak }.thenByDescending { it.count }.thenByDescending { it.maxWaitMinutes })
        return GoGoroutineSnapshot(
            total = goroutines.size,
            blocked = clusters.filter { it.category in BLOCKED }.sumOf { it.count },
            suspectLeaks = clusters.count { it.suspectLeak },
            clusters = clusters,
        )
    }

    private val BLOCKED = setOf("channel", "select", "lock")

    /** "main.worker(0xc0000367b8?)" → "main.worker"; a method's "(*T)" receiver stays. */
    private fun functionName(line: String): String {
        val text = line.trim()
        return if (text.endsWith(")")) text.substring(0, text.lastIndexOf('(').takeIf { it > 0 } ?: text.length) else text
    }

    private fun signature(frames: List<GoStackFrame>): String =
        frames.joinToString(" < ") { it.function }.ifEmpty { "<no frames>" }

    /**
     * Standard-library packages have no dot in their first path element ("runtime", "net/http"),
     * module paths do ("example.com/m"); "main" is the program's own.
     */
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
            s == "syscall" -> "syscall"
            s == "sleep" -> "sleep"
            s == "running" -> "running"
            s == "runnable" -> "runnable"
            // Live pauses carry the debugger's reason ("breakpoint"), not a runtime state.
            else -> "other"
        }
    }
}
