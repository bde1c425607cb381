package app.routes

import com.altatix.client.Json
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** A project a build file declares in [dir] ("" for the root); other files of its [build] name it by [key]. */
data class BuildModule(val dir: String, val name: String, val build: String, val key: String, val dependencies: List<DeclaredDependency>)

/** [name] is a coordinate without version, or a module's key. */
data class DeclaredDependency(val scope: String, val name: String, val version: String?)

/** A project's id: its folder, "." for the root. */
fun projectId(dir: String): String = dir.ifEmpty { "." }

/** Whether [path] is [dir] or inside it; "" is the root. */
fun inside(path: String, dir: String): Boolean = dir.isEmpty() || path == dir || path.startsWith("$dir/")

/** Reads the build files of a folder: Gradle, Maven, npm, Go modules and Python. */
internal object BuildFiles {
    private class Source(val dir: String, val folder: String, val text: (String) -> String?)

    // By file name; a folder's Gradle files are one build, read together.
    private val readers: List<Pair<String, (Source) -> BuildModule>> = listOf(
        "settings.gradle.kts" to ::gradle, "settings.gradle" to ::gradle, "build.gradle.kts" to ::gradle, "build.gradle" to ::gradle,
        "pom.xml" to ::maven, "package.json" to ::npm, "go.mod" to ::goMod,
        "requirements.txt" to ::requirements,
    )
    private val gradleDependency = Regex("""(?m)^\s*(\w+)\s*\(?\s*(?:project\s*\(\s*(?:path\s*[:=]\s*)?["']([^"']+)["']\s*\)|["']([^"'\s]+)["'])""")

    /** The modules the build files among [files] declare; one that cannot be read or parsed is skipped. */
    fun read(root: Path, files: List<String>): List<BuildModule> {
        val names = readers.map { it.first }.toSet()
        return files.filter { it.substringAfterLast('/') in names }
            .groupBy({ it.substringBeforeLast('/', "") }, { it.substringAfterLast('/') })
            .flatMap { (dir, found) ->
                val folder = if (dir.isEmpty()) root.fileName?.toString().orEmpty() else dir.substringAfterLast('/')
                val text = { name: String -> if (name in found) Files.readString(root.resolve(dir).resolve(name)) else null }
                readers.filter { it.first in found }.map { it.second }.distinct().mapNotNull { reader -> runCatching { reader(Source(dir, folder, text)) }.getOrNull() }
            }
            .sortedBy { it.dir }
    }

    private fun gradle(source: Source): BuildModule {
        val settings = source.text("settings.gradle.kts") ?: source.text("settings.gradle")
        val build = source.text("build.gradle.kts") ?: source.text("build.gradle") ?: ""
        val name = settings?.let { Regex("""rootProject\.name\s*=\s*["']([^"']+)""").find(it)?.groupValues?.get(1) }
        val dependencies = gradleDependency.findAll(build).mapNotNull { match ->
            val (scope, project, coordinate) = match.destructured
            val parts = coordinate.split(':')
            // A string without group:artifact is no dependency (plugin ids, paths).
            if (project.isNotEmpty()) DeclaredDependency(scope, project, null)
            else if (parts.size >= 2 && parts[0].isNotEmpty()) DeclaredDependency(scope, "${parts[0]}:${parts[1]}", parts.getOrNull(2))
            else null
        }.toList()
        // Gradle names a project by its path from the root, ':' between folders.
        return BuildModule(source.dir, name ?: source.folder, "gradle", ":" + source.dir.replace('/', ':'), dependencies)
    }

    private fun maven(source: Source): BuildModule {
        val factory = DocumentBuilderFactory.newInstance()
        // A pom has no DOCTYPE; refusing one keeps external entities out.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val pom = factory.newDocumentBuilder().parse(InputSource(StringReader(source.text("pom.xml")))).documentElement
        val group = pom.value("groupId") ?: pom.child("parent")?.value("groupId").orEmpty()
        val properties = pom.child("properties")?.children().orEmpty().associate { it.tagName to it.textContent.trim() } +
            mapOf("project.groupId" to group, "project.version" to pom.value("version"))
        val resolve = { text: String -> Regex("""\$\{([^}]+)}""").replace(text) { properties[it.groupValues[1]] ?: it.value } }
        val dependencies = pom.child("dependencies")?.children("dependency").orEmpty().map {
            DeclaredDependency(it.value("scope") ?: "compile", resolve("${it.value("groupId")}:${it.value("artifactId")}"), it.value("version")?.let(resolve))
        }
        val artifact = pom.value("artifactId").orEmpty()
        return BuildModule(source.dir, artifact, "maven", "$group:$artifact", dependencies)
    }

    private fun Element.children(tag: String? = null): List<Element> =
        (0 until childNodes.length).map(childNodes::item).filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

    private fun Element.child(tag: String): Element? = children(tag).firstOrNull()

    private fun Element.value(tag: String): String? = child(tag)?.textContent?.trim()

    private fun npm(source: Source): BuildModule {
        val json = Json.mapper.readTree(source.text("package.json"))
        val name = json.path("name").asString(source.folder)
        val dependencies = listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies").flatMap { scope ->
            json.path(scope).properties().map { (dependency, version) -> DeclaredDependency(scope, dependency, version.asString()) }
        }
        return BuildModule(source.dir, name, "npm", name, dependencies)
    }

    private fun goMod(source: Source): BuildModule {
        val text = source.text("go.mod").orEmpty()
        val module = Regex("""(?m)^module\s+(\S+)""").find(text)?.groupValues?.get(1) ?: source.folder
        // `require path version`, or an indented `path version` inside a require ( ) block.
        val dependencies = Regex("""(?m)^(?:require)?[ \t]+([^\s(]+)[ \t]+(v\S+)""").findAll(text)
            .map { DeclaredDependency("require", it.groupValues[1], it.groupValues[2]) }.toList()
        return BuildModule(source.dir, module.substringAfterLast('/'), "go", module, dependencies)
    }

    /** PEP 508 lines: a name, then what it asks of the version; options such as -r or -e are no requirements. */
    private fun requirements(source: Source): BuildModule {
        val dependencies = Regex("""(?m)^([A-Za-z0-9][\w.-]*)(?:\[[^\]]*])?([^#;\n]*)""").findAll(source.text("requirements.txt").orEmpty())
            .map { DeclaredDependency("requirements", it.groupValues[1].lowercase(), it.groupValues[2].trim().ifEmpty { null }) }.toList()
        return BuildModule(source.dir, source.folder, "python", source.folder.lowercase(), dependencies)
    }
}
