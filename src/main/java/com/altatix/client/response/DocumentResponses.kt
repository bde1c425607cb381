package com.altatix.client.response

/** What a README names that the open folder or its index does not have. */
data class ReadmeCheckResponse(val checked: Int, val findings: List<ReadmeFinding>)

/** One claim that does not hold: [kind] is path, file or symbol; [line] is 1-based in the README. */
data class ReadmeFinding(val kind: String, val claim: String, val line: Int, val reason: String)

/** The diagram with the code's names, the renames, and names close to no symbol. */
data class DiagramFixResponse(val diagram: String, val renamed: List<DiagramRename>, val unknown: List<String>)

data class DiagramRename(val from: String, val to: String)

/** A document drawn as HTML for the page. */
data class DocumentPreviewResponse(val name: String, val mimeType: String, val html: String)

/** A document's text, its title if any, and its page count (1 without pages). */
data class DocumentParseResponse(val name: String, val mimeType: String, val title: String?, val text: String, val pages: Int)

/** The web page the code at a line of a Python file serves, when it serves one. */
data class PythonPageResponse(val file: String, val line: Int, val function: String?, val path: String?, val methods: List<String>, val framework: String?)

/** A Python package of the open folder: its modules and the subpackages under it. */
data class PythonPackageResponse(val name: String, val modules: List<PythonModuleResponse>, val packages: List<String>)

data class PythonModuleResponse(val name: String, val path: String, val classes: List<String>, val functions: List<String>, val imports: List<String>)

/** A Python package as the project declares and installs it. */
data class PythonPackageInfo(
    val name: String,
    val declared: String?,
    val installedVersion: String?,
    val summary: String?,
    val requires: List<String>,
    val notice: String,
)
