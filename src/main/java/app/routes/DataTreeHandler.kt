package app.routes

import com.altatix.client.Json
import com.altatix.client.datatree.DataText
import com.altatix.client.datatree.DataTreeNode
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/** Turns a JSON or YAML document into the tree the code map's data view draws. */
object DataTreeHandler {
    private val yaml = YAMLMapper.builder().build()

    /** JSON is read as such first (YAML readers refuse some valid JSON, such as tab indents). */
    fun process(data: DataText): DataTreeNode {
        val root = runCatching { Json.mapper.readTree(data.text) }.getOrNull()?.takeUnless { it.isMissingNode }
            ?: runCatching { yaml.readTree(data.text) }.getOrElse { throw HttpStatusException(400, "The text is neither JSON nor YAML: ${it.message}") }
        return node("", root)
    }

    private fun node(key: String, value: JsonNode): DataTreeNode = when {
        value.isObject -> DataTreeNode(key, "object", null, value.properties().map { (name, child) -> node(name, child) })
        value.isArray -> DataTreeNode(key, "array", null, value.mapIndexed { index, child -> node("[$index]", child) })
        value.isNull || value.isMissingNode -> DataTreeNode(key, "null", null, emptyList())
        else -> DataTreeNode(key, if (value.isNumber) "number" else if (value.isBoolean) "boolean" else "string", value.asString(), emptyList())
    }
}
