package com.altatix.projectmodel.go

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/** A govulncheck run: one finding per advisory, counted by how near the code comes to it. */
data class GoVulnReport(val reachableCount: Int, val importedCount: Int, val moduleOnlyCount: Int, val findings: List<GoVulnFinding>)

data class GoVulnFinding(
    val osvId: String,
    val summary: String,
    val aliases: List<String>,
    val module: String,
    val foundVersion: String,
    val fixedVersion: String?,
    /** reachable (a vulnerable function is called), imported (its package is) or module (only required). */
    val reachability: String,
    /** From the vulnerable symbol out to the project's code that reaches it. */
    val trace: List<GoVulnTraceFrame>,
)

data class GoVulnTraceFrame(val module: String, val pkg: String?, val function: String?, val file: String?, val line: Int?)

/**
 * Reads `govulncheck -json` output: a stream of objects each holding one of `config`, `progress`,
 * `osv` (an advisory) or `finding` (`osv` id, `fixed_version`, and a `trace` whose first frame is
 * the vulnerable symbol, package or module: as near as the scan got).
 */
object GoVulncheckParser {
    private val levels = listOf("module", "imported", "reachable")

    fun parse(output: String): GoVulnReport {
        val advisories = HashMap<String, JsonNode>()
        // Each advisory's nearest finding, in the order advisories were first found.
        val best = LinkedHashMap<String, Pair<JsonNode, String>>()
        for (message in messages(output)) {
            message.get("osv")?.takeIf { it.isObject }?.let { advisories[it.text("id")] = it }
            val finding = message.get("finding") ?: continue
            val first = finding.path("trace").firstOrNull() ?: continue
            val level = if (first.text("function").isNotEmpty()) "reachable" else if (first.text("package").isNotEmpty()) "imported" else "module"
            val id = finding.text("osv")
            if (levels.indexOf(level) > levels.indexOf(best[id]?.second)) best[id] = finding to level
        }
        val findings = best.map { (id, pair) ->
            val (finding, level) = pair
            val osv = advisories[id]
            val frames = finding.path("trace").toList()
            GoVulnFinding(
                osvId = id,
                summary = osv?.text("summary").orEmpty(),
                aliases = osv?.path("aliases")?.toList()?.map { it.text() }.orEmpty(),
                module = frames.first().text("module"),
                foundVersion = frames.first().text("version"),
                fixedVersion = finding.text("fixed_version").ifEmpty { null },
                reachability = level,
                trace = frames.map { f ->
                    val function = f.text("function").ifEmpty { null }
                    GoVulnTraceFrame(
                        module = f.text("module"),
                        pkg = f.text("package").ifEmpty { null },
                        function = function?.let { listOf(f.text("receiver"), it).filter(String::isNotEmpty).joinToString(".") },
                        file = f.path("position").text("filename").ifEmpty { null },
                        line = f.path("position").path("line").takeIf { it.isNumber }?.asInt(),
                    )
                },
            )
        }
        return GoVulnReport(
            reachableCount = findings.count { it.reachability == "reachable" },
            importedCount = findings.count { it.reachability == "imported" },
            moduleOnlyCount = findings.count { it.reachability == "module" },
            findings = findings,
        )
    }

    private fun JsonNode.text(name: String): String = path(name).text()

    private fun JsonNode.text(): String = if (isString) stringValue() else ""

    /** The stream's objects; text before the first `{` (a warning) and from a broken object on is dropped. */
    private fun messages(output: String): List<JsonNode> {
        val result = mutableListOf<JsonNode>()
        val start = output.indexOf('{').takeIf { it >= 0 } ?: return result
        runCatching {
            Json.mapper.readerFor(JsonNode::class.java).readValues<JsonNode>(output.substring(start)).use { values ->
                while (values.hasNextValue()) result.add(values.nextValue())
            }
        }
        return result
    }
}
