package app.routes

import com.altatix.diagnostic.go.GoStackFrame

/** One part of a race report: an access ([role] read, write, previous read…) or where a goroutine was created. */
data class GoRaceGroup(val role: String, val title: String, val goroutine: Int?, val address: String?, val frames: List<GoStackFrame>)

data class GoRaceReport(val summary: String, val address: String?, val groups: List<GoRaceGroup>)

/**
 * The race detector's reports in `go test -race` output: `WARNING: DATA RACE` to the `=====` rule,
 * groups headed `Read at 0x… by goroutine 8:` or `Goroutine 8 (running) created at:`, each frame
 * a function line over an indented `file:line +0xoffset` one.
 */
object RaceReportParser {
    private val header = Regex("^(?:((?:Previous )?[A-Za-z ]+?) at (0x[0-9a-f]+) by (?:goroutine (\\d+)|main goroutine)|Goroutine (\\d+) \\(\\w+\\) created at):$")
    private val location = Regex("^(.+):(\\d+)(?: \\+(0x[0-9a-f]+))?$")

    fun parse(output: String): List<GoRaceReport> {
        val reports = mutableListOf<GoRaceReport>()
        var groups: MutableList<GoRaceGroup>? = null
        var function: String? = null
        var frames = mutableListOf<GoStackFrame>()
        for (raw in output.lines()) {
            val line = raw.trim()
            val open = groups
            when {
                line == "WARNING: DATA RACE" -> groups = mutableListOf()
                open == null -> continue
                line.startsWith("==================") -> { reports += report(open); groups = null }
                header.matches(line) -> header.find(line)!!.groupValues.let { g ->
                    frames = mutableListOf()
                    open += GoRaceGroup(g[1].lowercase().ifEmpty { "created" }, line.removeSuffix(":"), (g[3] + g[4]).toIntOrNull(), g[2].ifEmpty { null }, frames)
                }
                raw.startsWith("\t") || raw.startsWith("      ") -> {
                    val at = location.find(line)
                    val call = function
                    if (at != null && call != null) frames += frame(call, at.groupValues[1], at.groupValues[2].toInt(), at.groupValues[3])
                    function = null
                }
                line.isNotEmpty() -> function = line
            }
        }
        return reports
    }

    /** A frame of the std library (a package path with no dot, but main) counts as system code. */
    private fun frame(call: String, file: String, line: Int, offset: String): GoStackFrame {
        val name = if (call.endsWith(")")) call.substringBeforeLast('(') else call
        val first = if ('/' in name) name.substringBefore('/') else name.substringBefore('.')
        return GoStackFrame(name, file, line, offset.ifEmpty { null }, '.' !in first && first != "main")
    }

    /** "read at race_test.go:8 vs previous write at race_test.go:9", from each access's first own frame. */
    private fun report(groups: List<GoRaceGroup>): GoRaceReport {
        val accesses = groups.filter { it.role != "created" }
        val summary = accesses.joinToString(" vs ") { group ->
            val at = group.frames.firstOrNull { !it.system } ?: group.frames.firstOrNull()
            group.role + (at?.let { " at ${it.file?.substringAfterLast('/')}:${it.line}" } ?: "")
        }
        return GoRaceReport("Data race: $summary", accesses.firstOrNull()?.address, groups)
    }
}
