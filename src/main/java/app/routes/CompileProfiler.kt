package app.routes

import com.altatix.client.Json
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads the compile-time traces clang's `-ftime-trace` leaves beside each object file in the
 * build folder into costs per translation unit, per header (parse time, summed over units) and per
 * template instantiated.
 */
object CompileProfiler {
    class UnitCost(val file: String, val totalMs: Double, val frontendMs: Double, val backendMs: Double)
    class HeaderCost(val path: String, val totalMs: Double, val avgMs: Double, val includeCount: Int, val includedBy: List<String>)
    class TemplateCost(val symbol: String, val totalMs: Double, val count: Int)
    class Report(val traceCount: Int, val totalMs: Double, val units: List<UnitCost>, val headers: List<HeaderCost>, val templates: List<TemplateCost>)

    private class Tally(var totalMs: Double = 0.0, var count: Int = 0, val units: MutableSet<String> = linkedSetOf())

    fun profile(buildDir: Path, project: Path): Report {
        val files = Files.walk(buildDir).use { paths ->
            paths.filter { it.fileName.toString().endsWith(".json") && Files.isRegularFile(it) }.sorted().toList()
        }
        val units = mutableListOf<UnitCost>()
        val headers = linkedMapOf<String, Tally>()
        val templates = linkedMapOf<String, Tally>()
        for (file in files) {
            // Other JSON files (compile_commands.json among them) have no trace events.
            val events = runCatching { Json.mapper.readTree(Files.readAllBytes(file))["traceEvents"] }.getOrNull()
            if (events == null || !events.isArray) continue
            // clang names the trace after the object file: CMakeFiles/app.dir/main.cpp.json for main.cpp.o.
            val unit = buildDir.relativize(file).toString().replace('\\', '/').removeSuffix(".json")
            val totals = mutableMapOf<String, Double>()
            for (event in events) {
                val name = event["name"]?.asString() ?: continue
                val ms = (event["dur"]?.asDouble() ?: 0.0) / 1000
                val detail = event["args"]?.get("detail")?.asString()
                when {
                    name.startsWith("Total ") -> totals[name.removePrefix("Total ")] = ms
                    name == "Source" && detail != null -> headers.getOrPut(display(project, detail)) { Tally() }.add(ms, unit)
                    (name == "InstantiateFunction" || name == "InstantiateClass") && detail != null -> templates.getOrPut(detail) { Tally() }.add(ms, unit)
                }
            }
            units += UnitCost(unit, totals["ExecuteCompiler"] ?: 0.0, totals["Frontend"] ?: 0.0, totals["Backend"] ?: 0.0)
        }
        return Report(
            traceCount = units.size,
            totalMs = units.sumOf { it.totalMs },
            units = units.sortedByDescending { it.totalMs },
            headers = headers.map { (path, t) -> HeaderCost(path, t.totalMs, t.totalMs / t.count, t.count, t.units.toList()) }.sortedByDescending { it.totalMs },
            templates = templates.map { (symbol, t) -> TemplateCost(symbol, t.totalMs, t.count) }.sortedByDescending { it.totalMs },
        )
    }

    private fun Tally.add(ms: Double, unit: String) {
        totalMs += ms
        count++
        units += unit
    }

    /** A header inside the project shows relative to it; others in full, with "bin/../lib" collapsed. */
    private fun display(project: Path, header: String): String {
        val path = runCatching { Path.of(header).normalize() }.getOrNull() ?: return header
        return if (path.isAbsolute && path.startsWith(project)) project.relativize(path).toString().replace('\\', '/') else path.toString()
    }
}
