// Stand-in for PyPI (pypi.org's JSON API), where a package's latest release and description are
// looked up. This machine reaches no such server, so a look-up answers from the project's own
// files: the requirement its requirements.txt or pyproject.toml declares, and the metadata of the
// distribution installed in the folder's virtual environment (.venv, venv or env). A package the
// project neither declares nor installs answers null.
package app.routes

import com.altatix.client.response.PythonPackageInfo
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import tools.jackson.dataformat.toml.TomlMapper

class PythonPackageLookup(private val folder: () -> Path?) {

    suspend fun lookupPackage(name: String): PythonPackageInfo? = runInterruptible(Dispatchers.IO) {
        val root = folder() ?: throw HttpStatusException(409, "Open a folder first.")
        val key = normalize(name)
        val declared = declared(root).firstOrNull { normalize(requirementName(it)) == key }
        val metadata = installed(root, key)
        if (declared == null && metadata == null) return@runInterruptible null
        PythonPackageInfo(
            metadata?.get("Name")?.firstOrNull() ?: name,
            declared,
            metadata?.get("Version")?.firstOrNull(),
            metadata?.get("Summary")?.firstOrNull(),
            metadata?.get("Requires-Dist").orEmpty(),
            "PyPI cannot be reached from here: this is what the project declares and installs.",
        )
    }

    /** Requirement lines of requirements.txt and the `[project] dependencies` of pyproject.toml. */
    private fun declared(root: Path): List<String> {
        val requirements = root.resolve("requirements.txt").takeIf(Files::isRegularFile)?.let(Files::readAllLines).orEmpty()
            .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() && !it.startsWith("-") }
        val pyproject = root.resolve("pyproject.toml").takeIf(Files::isRegularFile)?.let {
            runCatching { TomlMapper().readTree(it.toFile()).path("project").path("dependencies").map { d -> d.asString() } }.getOrNull()
        }.orEmpty()
        return requirements + pyproject
    }

    /** The METADATA headers of the installed distribution named [key], from the folder's virtual environments. */
    private fun installed(root: Path, key: String): Map<String, List<String>>? {
        val sitePackages = listOf(".venv", "venv", "env").map(root::resolve).filter { it.isDirectory() }.flatMap { env ->
            val lib = env.resolve("lib")
            (if (lib.isDirectory()) lib.listDirectoryEntries("python*").map { it.resolve("site-packages") } else emptyList()) + env.resolve("Lib/site-packages")
        }.filter { it.isDirectory() }
        val distInfo = sitePackages.flatMap { it.listDirectoryEntries("*.dist-info") }
            .firstOrNull { normalize(it.name.removeSuffix(".dist-info").substringBefore('-')) == key } ?: return null
        val file = distInfo.resolve("METADATA").takeIf(Files::isRegularFile) ?: return null
        return Files.readAllLines(file).takeWhile { it.isNotBlank() }.filter { ": " in it && !it.startsWith(" ") }
            .groupBy({ it.substringBefore(": ") }, { it.substringAfter(": ") })
    }

    // PEP 503: names compare lowercased, with runs of -, _ and . as one dash.
    private fun normalize(name: String) = name.trim().lowercase().replace(Regex("[-_.]+"), "-")

    private fun requirementName(line: String) = Regex("""^[A-Za-z0-9][\w.-]*""").find(line.trim())?.value.orEmpty()
}
