package app.routes

/** A `//go:generate` line; [output] is the file an -o/-output flag names. */
data class GoGenerateMark(val line: Int, val program: String, val command: String, val output: String?)

data class GoEmbedMark(val line: Int, val patterns: List<String>)

/** An interface or its method (to its implementations), or a receiver's method (to the interfaces); [character] is 0-based. */
data class GoInterfaceSite(val name: String, val kind: String, val direction: String, val line: Int, val character: Int, val receiver: String?)

data class GoFileMarks(
    val generatedBy: String?, val generatedSource: String?, val generates: List<GoGenerateMark>, val embeds: List<GoEmbedMark>,
    val interfaceSites: List<GoInterfaceSite>,
)

/** The marks the editor shows beside a Go file's lines. */
object GoMarksParser {
    // Go's convention for generated files: "// Code generated <by whom>. DO NOT EDIT."
    private val generated = Regex("^// Code generated (?:by )?(.+?)\\.? DO NOT EDIT\\.?$")
    private val source = Regex("^//\\s*source:\\s*(\\S+)")
    private val outputFlag = Regex("(?:^|\\s)-(?:o|output)(?:=|\\s+)(\\S+)")
    private val interfaceType = Regex("^\\s*(?:type\\s+)?(\\w+)\\s+interface\\s*\\{")
    private val method = Regex("^func\\s*\\(\\s*\\w*\\s*\\*?(\\w+)(?:\\[[^]]*])?\\s*\\)\\s*(\\w+)\\s*\\(")
    private val interfaceMethod = Regex("^\\s+(\\w+)\\s*\\(")

    fun parse(relFile: String, text: String): GoFileMarks {
        var generatedBy: String? = null
        var generatedSource: String? = null
        val generates = mutableListOf<GoGenerateMark>()
        val embeds = mutableListOf<GoEmbedMark>()
        val sites = mutableListOf<GoInterfaceSite>()
        var inInterface: String? = null
        text.lines().forEachIndexed { index, raw ->
            val line = index + 1
            val trimmed = raw.trim()
            generated.find(trimmed)?.let { generatedBy = it.groupValues[1] }
            source.find(trimmed)?.let { generatedSource = it.groupValues[1] }
            when {
                trimmed.startsWith("//go:generate ") -> {
                    val command = trimmed.removePrefix("//go:generate ").trim()
                    generates += GoGenerateMark(line, command.substringBefore(' '), command, outputFlag.find(command)?.groupValues?.get(1)?.trim('"'))
                }
                trimmed.startsWith("//go:embed ") -> embeds += GoEmbedMark(line, patternsOf(trimmed.removePrefix("//go:embed ")))
                inInterface != null && trimmed.startsWith("}") -> inInterface = null
                inInterface != null -> interfaceMethod.find(raw)?.let {
                    sites += GoInterfaceSite(it.groupValues[1], "method", "implementations", line, it.groups[1]!!.range.first, inInterface)
                }
                else -> {
                    interfaceType.find(raw)?.let {
                        sites += GoInterfaceSite(it.groupValues[1], "interface", "implementations", line, it.groups[1]!!.range.first, null)
                        if (!trimmed.endsWith("}")) inInterface = it.groupValues[1]
                    }
                    method.find(raw)?.let {
                        sites += GoInterfaceSite(it.groupValues[2], "method", "interfaces", line, it.groups[2]!!.range.first, it.groupValues[1])
                    }
                }
            }
        }
        return GoFileMarks(generatedBy, generatedSource, generates, embeds, sites)
    }

    /** Space-separated patterns, where a quoted one may hold spaces. */
    private fun patternsOf(text: String): List<String> =
        Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|`([^`]*)`|(\\S+)").findAll(text).map { m -> m.groupValues.drop(1).first { it.isNotEmpty() } }.toList()
}
