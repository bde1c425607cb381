package com.altatix.projectmodel.go

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

/** A govulncheck run: one finding per advisory, counted by how close the code comes to it. */
data class GoVulnReport(
    /** Advisories whose vulnerable function the code calls. */
    val reachableCount: Int,
    /** Advisories in a package the code imports but whose vulnerable symbols it does not call. */
    val importedCount: Int,
    /** Advisories only in a required module. */
    val moduleOnlyCount: Int,
    val findings: List<GoVulnFinding>,
)

data class GoVulnFinding(
    val osvId: String,
    val summary: String,
    val aliases: List<String>,
    val module: String,
    val foundVersion: String,
    val fixedVersion: String?,
    /** reachable, imported or module. */
    val reachability: String,
    /** From the vulnerable symbol out to the project's code that reaches it. */
    val trace: List<GoVulnTraceFrame>,
)

data class GoVulnTraceFrame(val module: String, val pkg: String?, val function: String?, val file: String?, val line: Int?)

/**
 * Reads `govulncheck -json` output: a stream of JSON objects each holding one of `config`,
 * `progress`, `osv` (the advisory) or `finding` (`osv` id, `fixed_version` and a `trace` whose
 * first frame is the vulnerable symbol, package or module, the precision the scan reached).
 */
object GoVulncheckParser {
    private val levels = listOf("module", "imported", "reachable")

    fun parse(output: String): GoVulnReport {
        val advisories = HashMap<String, JsonNode>()
        // The most precise finding of each advisory, in the order advisories were first found.
        val best = LinkedHashMap<String, Pair<JsonNode, String>>()
        for (message in messages(output)) {
            message.get("osv")?.takeIf { it.isObject }?.let { advisories[it.text("id")] = it }
            val finding = message.get("finding") ?: continue
            val id = finding.text("osv")
            val first = finding.path("trace").firstOrNull()
            val level = when {
                first == null -> continue
                first.text("function").isNotEmpty() -> "reachable"
                first.text("package").isNotEmpty() -> "imported"
                else -> "module"
            }
            val known = best[id]
            if (known == null || levels.indexOf(level) > levels.indexOf(known.second)) best[id] = finding to level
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
                fixedVersion = finding.text("fixed_version").takeIf { it.isNotEmpty() },
                reachability = level,
                trace = frames.map { f ->
                    val receiver = f.text("receiver")
                    val function = f.text("function").takeIf { it.isNotEmpty() }
                    val position = f.path("position")
                    GoVulnTraceFrame(
                        module = f.text("module"),
                        pkg = f.text("package").takeIf { it.isNotEmpty() },
                        function = function?.let { if (receiver.isEmpty()) it else "$receiver.$it" },
                        file = position.text("filename").takeIf { it.isNotEmpty() },
                        line = position.path("line").takeIf { it.isNumber }?.asInt(),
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

    /** The stream's objects; text before the first `{` (a warning) and after a broken one is dropped. */
    private fun messages(output: String): List<JsonNode> {
        val start = output.indexOf('{').takeIf { it >= 0 } ?: return emptyList()
        val result = mutableListOf<JsonNode>()
        runCatching {
            Json.mapper.readerFor(JsonNode::class.java).readValues<JsonNode>(output.substring(start)).use { values ->
                while (values.hasNextValue()) result.add(values.nextValue())
            }
        }
        return result
    }
}
