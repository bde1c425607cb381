package com.altatix.workspace

import app.routes.GrammarRegistry
import org.treesitter.TSNode
import org.treesitter.TSParser

/** A function, method or type found in a file. Lines are 1-based; [supertypes] are the names a type extends or implements. */
data class ParsedSymbol(
    val name: String,
    val owner: String?,
    val kind: String,
    val startLine: Int,
    val endLine: Int,
    val supertypes: List<String> = emptyList(),
) {
    val callable: Boolean get() = kind == "function" || kind == "method"
}

/**
 * A call found in a file: [name] called on [receiver] (null for a bare call) at [line]:[column],
 * inside the symbol at index [caller] of the file's symbols (null at the top level).
 */
data class ParsedCall(val name: String, val receiver: String?, val line: Int, val column: Int, val caller: Int?)

data class ParsedFile(val language: String, val symbols: List<ParsedSymbol>, val calls: List<ParsedCall>)

/** Reads the definitions and calls of a source file with its tree-sitter grammar. */
object SourceParser {
    private val classTypes = setOf(
        "class_declaration", "interface_declaration", "enum_declaration", "record_declaration",
        "object_declaration", "class_definition", "type_spec", "abstract_class_declaration",
    )
    private val functionTypes = setOf(
        "method_declaration", "constructor_declaration", "function_declaration", "function_definition",
        "method_definition", "generator_function_declaration",
    )
    private val nameTypes = setOf("identifier", "simple_identifier", "type_identifier", "field_identifier", "property_identifier")
    // Children of a type declaration that hold what it extends or implements, per grammar (Java,
    // Kotlin, Python's superclass list, JavaScript and TypeScript heritage), and the nodes in them
    // that name a type; type arguments, constructor arguments and `by` delegates are neither.
    private val heritageTypes = setOf(
        "superclass", "super_interfaces", "extends_interfaces", "type_list", "delegation_specifier", "constructor_invocation",
        "explicit_delegation", "argument_list", "class_heritage", "extends_clause", "implements_clause", "extends_type_clause",
    )
    private val supertypeNames = setOf(
        "type_identifier", "identifier", "user_type", "generic_type", "scoped_type_identifier", "attribute", "member_expression", "nested_type_identifier",
    )

    /** Null when no grammar reads [language]. */
    fun parse(language: String, text: String): ParsedFile? {
        val grammar = GrammarRegistry.language(language) ?: return null
        val bytes = text.toByteArray(Charsets.UTF_8)
        TSParser().use { parser ->
            parser.setLanguage(grammar)
            val tree = parser.parseString(null, text)
            val walk = Walk(bytes)
            walk.visit(tree.rootNode, owner = null, caller = null)
            return ParsedFile(language, walk.symbols, walk.calls)
        }
    }

    /** The parse tree of [text] as an S-expression, for `/api/parse`. */
    fun syntaxTree(language: String, text: String): String? {
        val grammar = GrammarRegistry.language(language) ?: return null
        TSParser().use { parser ->
            parser.setLanguage(grammar)
            return parser.parseString(null, text).rootNode.toString()
        }
    }

    private class Walk(private val bytes: ByteArray) {
        val symbols = mutableListOf<ParsedSymbol>()
        val calls = mutableListOf<ParsedCall>()

        fun visit(node: TSNode, owner: String?, caller: Int?) {
            var childOwner = owner
            var childCaller = caller
            val type = node.type
            when {
                type in classTypes -> nameOf(node)?.let { name ->
                    symbols += symbol(node, name, owner, if (type == "type_spec") "type" else "class").copy(supertypes = supertypes(node))
                    childOwner = name
                }
                type in functionTypes -> nameOf(node)?.let { name ->
                    // A Go method's owner is its receiver's type.
                    val methodOwner = if (type == "method_declaration" && node.getChildByFieldName("receiver").let { !it.isNull }) {
                        typeNameIn(node.getChildByFieldName("receiver"))
                    } else {
                        owner
                    }
                    symbols += symbol(node, name, methodOwner, if (methodOwner != null) "method" else "function")
                    childCaller = symbols.lastIndex
                }
                // `const f = () => …` and `const f = function () {…}` define f.
                type == "variable_declarator" -> {
                    val value = node.getChildByFieldName("value")
                    if (!value.isNull && (value.type == "arrow_function" || value.type == "function_expression" || value.type == "function")) {
                        nameOf(node)?.let { name ->
                            symbols += symbol(node, name, owner, if (owner != null) "method" else "function")
                            childCaller = symbols.lastIndex
                        }
                    }
                }
                else -> call(node)?.let { (name, receiver) ->
                    val start = node.startPoint
                    calls += ParsedCall(name, receiver, start.row + 1, start.column, caller)
                }
            }
            for (i in 0 until node.namedChildCount) visit(node.getNamedChild(i), childOwner, childCaller)
        }

        private fun symbol(node: TSNode, name: String, owner: String?, kind: String) =
            ParsedSymbol(name, owner, kind, node.startPoint.row + 1, node.endPoint.row + 1)

        /** The called name and its receiver, when [node] is a call or a `new`. */
        private fun call(node: TSNode): Pair<String, String?>? = when (node.type) {
            // Java
            "method_invocation" -> field(node, "name")?.let { it to field(node, "object") }
            "object_creation_expression" -> field(node, "type")?.let { baseName(it) to null }
            // JavaScript, TypeScript, Go, Python
            "new_expression" -> field(node, "constructor")?.let { baseName(it) to null }
            "call_expression", "call" -> {
                val function = node.getChildByFieldName("function")
                if (!function.isNull) {
                    member(function)
                } else {
                    // Kotlin: the callee is the first child.
                    member(node.getNamedChild(0))
                }
            }
            else -> null
        }

        /** `a.b` → (b, a); a bare name → (name, null). */
        private fun member(callee: TSNode): Pair<String, String?>? = when (callee.type) {
            in nameTypes -> text(callee) to null
            "member_expression" -> field(callee, "property")?.let { it to field(callee, "object") }
            "selector_expression" -> field(callee, "field")?.let { it to field(callee, "operand") }
            "attribute" -> field(callee, "attribute")?.let { it to field(callee, "object") }
            "navigation_expression" -> {
                val suffix = callee.getNamedChild(callee.namedChildCount - 1)
                val name = (0 until suffix.namedChildCount).map(suffix::getNamedChild).firstOrNull { it.type == "simple_identifier" }
                name?.let { text(it) to text(callee.getNamedChild(0)) }
            }
            else -> null
        }

        private fun nameOf(node: TSNode): String? {
            field(node, "name")?.let { return it }
            return (0 until node.namedChildCount).map(node::getNamedChild).firstOrNull { it.type in nameTypes }?.let(::text)
        }

        /** The base names of the types [node] (or a heritage part of it) extends or implements: `p.Base<T>(x)` → `Base`. */
        private fun supertypes(node: TSNode): List<String> = (0 until node.namedChildCount).map(node::getNamedChild).flatMap { child ->
            when (child.type) {
                in heritageTypes -> supertypes(child)
                in supertypeNames -> if (node.type in heritageTypes) listOf(baseName(text(child))) else emptyList()
                else -> emptyList()
            }
        }

        private fun typeNameIn(node: TSNode): String? {
            if (node.type == "type_identifier") return text(node)
            for (i in 0 until node.namedChildCount) typeNameIn(node.getNamedChild(i))?.let { return it }
            return null
        }

        private fun field(node: TSNode, name: String): String? =
            node.getChildByFieldName(name).takeUnless { it.isNull }?.let(::text)

        /** `java.util.List<String>` → `List`. */
        private fun baseName(type: String): String = type.substringBefore('<').substringAfterLast('.').trim()

        private fun text(node: TSNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
    }
}
