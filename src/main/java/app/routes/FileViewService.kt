/*
 * Turns the text of config files that the client sends into view objects. Each parse goes through
 * read(), which lets any ApiException out as it stands and makes every other parser failure a 422
 * FileViewException. The compose and config views share one YAML mapper. The Swift listing instead
 * walks the open workspace folder on the IO dispatcher. Preview sessions are handed on to
 * SwiftPreviews.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.fileview.*
import com.altatix.runner.preview.*
import com.altatix.workspace.DefaultWorkspaceManager
import com.dd.plist.PropertyListParser
import java.nio.file.Files
import java.util.Properties
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.ec4j.core.EditorConfigLoader
import org.ec4j.core.Resource
import org.ec4j.core.model.Ec4jPath
import org.w3c.dom.Element
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper
import tools.jackson.dataformat.yaml.YAMLMapper

/** A file a view cannot read: the client sent something that is not the format it names. */
class FileViewException(status: Int, message: String?) : ApiException(status, message, "FILE_VIEW")

/** Config files' views (the formats without a library are read by [HandParsers]) and the open folder's Swift files. */
class FileViewService(private val workspace: DefaultWorkspaceManager) {
    private val yaml = YAMLMapper()
    private val toml = TomlMapper()

    fun compose(file: FileText): ComposeView = read("compose file") {
        // path() answers a missing node, not null, when services is absent, so the isObject check
        // below catches a missing key as well as a list or scalar.
        val services = yaml.readTree(file.text).path("services")
        if (!services.isObject) throw FileViewException(422, "This compose file has no services.")
        // Each service's key becomes its name. An environment entry "A=b=c" splits at the first
        // '=' into A to "b=c", and a bare "FLAG" maps to "".
        ComposeView(services.properties().map { (name, s) ->
            ComposeService(
                name,
                s.path("image").stringOrNull(),
                s.path("build").let { if (it.isObject) it.path("context") else it }.stringOrNull(),
                s.path("ports").short("published", "target"),
                // depends_on is a list of names or a map from name to its condition.
                s.path("depends_on").let { d -> if (d.isObject) d.propertyNames().toList() else d.toList().map { it.asString() } },
                s.path("volumes").short("source", "target"),
                // environment is a list of NAME=value or a map.
                s.path("environment").let { e ->
                    if (e.isObject) e.properties().associate { (k, v) -> k to v.asString("") }
                    else e.associate { it.asString().substringBefore('=') to it.asString().substringAfter('=', "") }
                },
            )
        })
    }

    /** The format comes from the extension: JSON, TOML and properties by name, YAML otherwise. */
    fun config(file: FileText): ConfigView = read("config file") {
        // Only the text after the last dot counts, in any case: "app.JSON" reads as json. A path
        // with no dot compares whole and falls to YAML.
        when (file.path.substringAfterLast('.').lowercase()) {
            "json" -> ConfigView("json", Json.mapper.readTree(file.text))
            "toml" -> ConfigView("toml", toml.readTree(file.text))
            "properties" -> ConfigView("properties", Json.mapper.valueToTree(Properties().apply { load(file.text.reader()) }))
            else -> ConfigView("yaml", yaml.readTree(file.text))
        }
    }

    /** The direct dependencies a manifest declares; its file name says which kind it is. */
    fun dependencies(file: FileText): DependencyView = read("manifest") {
        // Only the last path segment is matched, so a manifest in any subfolder is recognised.
        // Names compare exactly, so "Package.json" reaches the 400 below.
        val name = file.path.substringAfterLast('/')
        val text = file.text
        when {
            name == "package.json" -> DependencyView("npm", Json.mapper.readTree(text).let { tree ->
                listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies").flatMap { scope ->
                    tree.path(scope).properties().map { (n, v) -> Dependency(n, v.asString(), scope) }
                }
            })
            // getElementsByTagName searches the whole document, so every dependency element is
            // taken wherever it sits in the pom.
            name == "pom.xml" -> DependencyView("maven", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(text.byteInputStream()).getElementsByTagName("dependency").let { list ->
                    (0 until list.length).map { i ->
                        val dep = list.item(i) as Element
                        // Takes the first descendant with that tag. A missing version stays null,
                        // and a missing scope becomes compile below.
                        fun child(tag: String) = dep.getElementsByTagName(tag).item(0)?.textContent?.trim()
                        Dependency("${child("groupId")}:${child("artifactId")}", child("version"), child("scope") ?: "compile")
                    }
                })
            // Line comments are removed first, so a trailing "// indirect" cannot join a version.
            // "require github.com/x/y v1.2.3" gives github.com/x/y and v1.2.3. "go 1.21" does not
            // match, since the module needs a dot and the version needs a leading v.
            name == "go.mod" -> DependencyView("go", GO_REQUIRE.findAll(text.replace(Regex("//.*"), "")).map {
                Dependency(it.groupValues[1], it.groupValues[2], "require")
            }.toList())
            // Text after '#' is dropped, and option lines such as "-r other.txt" are skipped.
            name == "requirements.txt" -> DependencyView("pip", text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() && !it.startsWith("-") }.map {
                // name[extras]==1.0; marker → the name and its version constraint
                val n = it.takeWhile { c -> c.isLetterOrDigit() || c in "-_." }
                // "requests[security]>=2.0; python_version<'3'" gives n "requests". Cutting at
                // ';', removing n and the extras leaves ">=2.0". A bare name leaves nothing, so
                // its version is null.
                Dependency(n, it.substringBefore(';').removePrefix(n).replace(Regex("^\\[[^]]*]"), "").trim().ifEmpty { null }, null)
            })
            else -> throw FileViewException(400, "No dependency list is read from $name.")
        }
    }

    /**
     * These views hand the text to HandParsers and share read()'s 422 mapping. The .gitignore view
     * also passes the file's paths.
     */
    fun dockerfile(file: FileText) = read("Dockerfile") { HandParsers.dockerfile(file.text) }
    fun makefile(file: FileText) = read("Makefile") { HandParsers.makefile(file.text) }
    fun nginx(file: FileText) = read("nginx config") { HandParsers.nginx(file.text) }
    fun gitignore(file: FileText) = read(".gitignore") { HandParsers.gitignore(file.text, file.paths) }

    fun editorConfig(request: EditorConfigPreviewRequest): EditorConfigView = read(".editorconfig") {
        // The text is loaded as the root .editorconfig at "/", so its globs match paths rooted
        // there.
        val config = EditorConfigLoader.default_().load(Resource.Resources.ofString("/.editorconfig", request.text))
        // "src/a.kt" and "/src/a.kt" both become "/src/a.kt".
        val target = Ec4jPath.Ec4jPaths.of("/" + request.file.trim().removePrefix("/"))
        val sections = config.sections.map { s -> s to s.properties.values.associate { it.name to it.sourceValue } }
        // Matching sections are merged in file order, so a later section's value for a key
        // replaces an earlier one. A blank file gives no effective properties.
        EditorConfigView(
            config.isRoot,
            sections.map { (s, props) -> EditorConfigSection(s.glob.source, props) },
            request.file,
            buildMap { sections.forEach { (s, props) -> if (request.file.isNotBlank() && s.match(target)) putAll(props) } },
        )
    }

    fun plist(file: FileText): PlistView = read("property list") {
        // The parsed list becomes plain Java maps, lists and values, which the JSON mapper turns
        // into a tree for the view.
        PlistView(Json.mapper.valueToTree(PropertyListParser.parse(file.text.toByteArray()).toJavaObject()))
    }

    /** The Swift files under [path] in the open folder, skipping hidden folders (.build, .git). */
    suspend fun listFiles(path: String, previewOnly: Boolean): List<SwiftFile> = runInterruptible(Dispatchers.IO) {
        val root = workspace.root() ?: throw FileViewException(409, "Open a folder first.")
        val dir = root.resolve(path.removePrefix("/")).normalize()
        // After normalize, a path such as "../x" resolves outside the root and gets the same 404
        // as a missing folder.
        if (!dir.startsWith(root) || !Files.isDirectory(dir)) throw FileViewException(404, "There is no folder $path in the open folder.")
        // use closes the walk's stream. The hidden-folder test looks at every segment relative to
        // the root, so "Sources/.build/a.swift" is left out. Each remaining file is read whole to
        // look for previews.
        Files.walk(dir).use { paths ->
            paths.filter { p -> p.extension == "swift" && Files.isRegularFile(p) && root.relativize(p).none { it.toString().startsWith(".") } }
                .map { p -> SwiftFile(root.relativize(p).invariantSeparatorsPathString, PREVIEW.containsMatchIn(p.readText())) }
                .filter { !previewOnly || it.previews }
                .sorted(compareBy { it.path })
                .toList()
        }
    }

    suspend fun openPreview(attach: SwiftPreviewAttach, onEvent: suspend (SwiftPreviewEvent) -> Unit) = SwiftPreviews.open(attach, onEvent)

    fun sendBytes(preview: AutoCloseable, bytes: ByteArray) = SwiftPreviews.send(preview, bytes)

    /** A parser's failure on the client's text is the client's 422, not the server's 500. */
    private inline fun <T> read(kind: String, parse: () -> T): T = try {
        parse()
    } catch (e: ApiException) {
        // Rethrown as is, so a FileViewException raised inside, such as the 400 for an unknown
        // manifest, keeps its own status.
        throw e
    } catch (e: Exception) {
        throw FileViewException(422, "This $kind cannot be read: ${e.message}")
    }

    /**
     * A missing key or JSON null gives null, and any other node gives its asString text.
     */
    private fun JsonNode.stringOrNull(): String? = if (isMissingNode || isNull) null else asString()

    /** Compose's short form ("8080:80") of each entry, long-form entries joined from [from] and [to]. */
    private fun JsonNode.short(from: String, to: String) = toList().map { if (it.isObject) "${it.path(from).asString("")}:${it.path(to).asString("")}" else it.asString() }

    private companion object {
        /**
         * MULTILINE lets ^ match at each line start, so lines inside a require ( ) block match as
         * well as one-line require statements.
         */
        val GO_REQUIRE = Regex("""^\s*(?:require\s+)?([\w.\-]+\.[\w.\-/]+)\s+(v[\w.\-+]+)""", RegexOption.MULTILINE)
        /**
         * Matches the #Preview macro or a PreviewProvider conformance. The \b keeps names such as
         * "#PreviewFoo" out.
         */
        val PREVIEW = Regex("""#Preview\b|:\s*PreviewProvider\b""")
    }
}
