package app.routes

import com.altatix.client.Json
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource
import tools.jackson.dataformat.toml.TomlMapper

/**
 * A project one build file declares. [dir] is its folder relative to the open folder ("" for the
 * folder itself); [key] is the name other build files of the same [build] give it (Maven
 * `group:artifact`, Gradle `:path`, package or module name).
 */
data class BuildModule(val dir: String, val name: String, val build: String, val key: String, val dependencies: List<DeclaredDependency>)

/** A declared dependency in its [scope]: [name] is a coordinate without version, or a module's key. */
data class DeclaredDependency(val scope: String, val name: String, val version: String?)

/** Reads the build files of a folder: Gradle, Maven, npm, Go modules, Cargo and Python. */
internal object BuildFiles {
    /** A folder holding build files: [folder] is its own name, [text] reads one of its files. */
    private class Source(val dir: String, val folder: String, val text: (String) -> String?)

    // By file name; a folder with several belongs to the first build listed.
    private val readers: List<Pair<String, (Source) -> BuildModule>> = listOf(
        "settings.gradle.kts" to ::gradle, "settings.gradle" to ::gradle, "build.gradle.kts" to ::gradle, "build.gradle" to ::gradle,
        "pom.xml" to ::maven, "package.json" to ::npm, "go.mod" to ::goMod, "Cargo.toml" to ::cargo,
        "pyproject.toml" to ::pyproject, "requirements.txt" to ::requirements,
    )
    private val toml = TomlMapper()
    private val gradleDependency = Regex("""(?m)^\s*(\w+)\s*\(?\s*(?:project\s*\(\s*(?:path\s*[:=]\s*)?["']([^"']+)["']\s*\)|["']([^"'\s]+)["'])""")

    /** The modules that the build files among [files] (relative to [root]) declare; a file that cannot be read or parsed is skipped. */
    fun read(root: Path, files: List<String>): List<BuildModule> {
        val names = readers.map { it.first }.toSet()
        return files.filter { it.substringAfterLast('/') in names }
            .groupBy({ it.substringBeforeLast('/', "") }, { it.substringAfterLast('/') })
            .mapNotNull { (dir, found) ->
                val reader = readers.first { it.first in found }.second
                val folder = if (dir.isEmpty()) root.fileName?.toString().orEmpty() else dir.substringAfterLast('/')
                val text = { name: String -> if (name in found) Files.readString(root.resolve(dir).resolve(name)) else null }
                runCatching { reader(Source(dir, folder, text)) }.getOrNull()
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
            when {
                project.isNotEmpty() -> DeclaredDependency(scope, project, null)
                // A string without group:artifact is no dependency (plugin ids, paths).
                parts.size >= 2 && parts[0].isNotEmpty() -> DeclaredDependency(scope, "${parts[0]}:${parts[1]}", parts.getOrNull(2))
                else -> null
            }
        }.toList()
        // Gradle names a project by its path from the root, ':' between folders.
        return BuildModule(source.dir, name ?: source.folder, "gradle", ":" + source.dir.replace('/', ':'), dependencies)
    }

    private fun maven(source: Source): BuildModule {
        val factory = DocumentBuilderFactory.newInstance()
        // A pom has no DOCTYPE; refusing one keeps external entities out.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        val pom = factory.newDocumentBuilder().parse(InputSource(StringReader(source.text("pom.xml")))).documentElement
        val parent = pom.child("parent")
        val group = pom.value("groupId") ?: parent?.value("groupId").orEmpty()
        val properties = pom.child("properties")?.children().orEmpty().associate { it.tagName to it.textContent.trim() } +
            mapOf("project.groupId" to group, "project.version" to (pom.value("version") ?: parent?.value("version").orEmpty()))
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
        var module = source.folder
        var block = ""
        val dependencies = mutableListOf<DeclaredDependency>()
        for (raw in source.text("go.mod").orEmpty().lines()) {
            val line = raw.substringBefore("//").trim()
            val words = line.split(Regex("\\s+"))
            when {
                line.endsWith("(") -> block = words[0]
                line == ")" -> block = ""
                words[0] == "module" && words.size > 1 -> module = words[1]
                block == "require" && words.size >= 2 -> dependencies += DeclaredDependency("require", words[0], words[1])
                words[0] == "require" && words.size >= 3 -> dependencies += DeclaredDependency("require", words[1], words[2])
            }
        }
        return BuildModule(source.dir, module.substringAfterLast('/'), "go", module, dependencies)
    }

    private fun cargo(source: Source): BuildModule {
        val doc = toml.readTree(source.text("Cargo.toml"))
        val name = doc.path("package").path("name").asString(source.folder)
        val dependencies = listOf("dependencies", "dev-dependencies", "build-dependencies").flatMap { scope ->
            doc.path(scope).properties().map { (crate, spec) ->
                DeclaredDependency(scope, crate, if (spec.isString) spec.asString() else spec.get("version")?.asString())
            }
        }
        return BuildModule(source.dir, name, "cargo", name, dependencies)
    }

    private fun pyproject(source: Source): BuildModule {
        val doc = toml.readTree(source.text("pyproject.toml"))
        val project = doc.path("project")
        val poetry = doc.path("tool").path("poetry")
        val name = project.path("name").asString(poetry.path("name").asString(source.folder))
        val dependencies = project.path("dependencies").toList().map { requirement("dependencies", it.asString()) } +
            project.path("optional-dependencies").properties().flatMap { (extra, list) -> list.toList().map { requirement(extra, it.asString()) } } +
            poetry.path("dependencies").properties().filter { it.key != "python" }.map { (dependency, spec) ->
                DeclaredDependency("dependencies", normalize(dependency), if (spec.isString) spec.asString() else spec.get("version")?.asString())
            }
        return BuildModule(source.dir, name, "python", normalize(name), dependencies)
    }

    private fun requirements(source: Source): BuildModule {
        val lines = source.text("requirements.txt").orEmpty().lines().map { it.substringBefore('#').trim() }
        // Options such as -r or -e are not requirements of their own.
        val dependencies = lines.filter { it.isNotEmpty() && !it.startsWith("-") }.map { requirement("requirements", it) }
        return BuildModule(source.dir, source.folder, "python", normalize(source.folder), dependencies)
    }

    /** A PEP 508 requirement: the name, then what it asks of the version (markers after ';' left out). */
    private fun requirement(scope: String, spec: String): DeclaredDependency {
        val name = Regex("^[A-Za-z0-9._-]+").find(spec.trim())?.value.orEmpty()
        return DeclaredDependency(scope, normalize(name), spec.trim().removePrefix(name).substringBefore(';').trim().ifEmpty { null })
    }

    /** PEP 503: names differing only in case and runs of -_. are one package. */
    private fun normalize(name: String): String = name.lowercase().replace(Regex("[-_.]+"), "-")
}
