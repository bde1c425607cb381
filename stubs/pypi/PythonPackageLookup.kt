// Stand-in for PyPI (pypi.org's JSON API), where a package's latest release and description are
// looked up. This machine reaches no such server, so a look-up answers from the project's own
// files: the requirement its requirements.txt declares, and the metadata of the distribution
// installed in the folder's virtual environment (.venv, venv or env). A package the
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

class PythonPackageLookup(private val folder: () -> Path?) {

    suspend fun lookupPackage(name: String): PythonPackageInfo? = runInterruptible(Dispatchers.IO) {
        val root = folder() ?: throw HttpStatusException(409, "Open a folder first.")
        val key = normalize(name)
        val declared = BuildFiles.read(root, listOf("requirements.txt")).flatMap { it.dependencies }
            .firstOrNull { normalize(it.name) == key }?.let { it.name + it.version.orEmpty() }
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

    /** The METADATA headers of distribution [key] in the folder's virtual environments. */
    private fun installed(root: Path, key: String): Map<String, List<String>>? {
        val sitePackages = listOf(".venv", "venv", "env").map { root.resolve(it).resolve("lib") }.filter { it.isDirectory() }
            .flatMap { it.listDirectoryEntries("python*") }.map { it.resolve("site-packages") }.filter { it.isDirectory() }
        val distInfo = sitePackages.flatMap { it.listDirectoryEntries("*.dist-info") }
            .firstOrNull { normalize(it.name.removeSuffix(".dist-info").substringBefore('-')) == key } ?: return null
        val file = distInfo.resolve("METADATA").takeIf(Files::isRegularFile) ?: return null
        return Files.readAllLines(file).takeWhile { it.isNotBlank() }.filter { ": " in it && !it.startsWith(" ") }
            .groupBy({ it.substringBefore(": ") }, { it.substringAfter(": ") })
    }

    // PEP 503: names compare lowercased, with runs of -, _ and . as one dash.
    private fun normalize(name: String) = name.trim().lowercase().replace(Regex("[-_.]+"), "-")
}
