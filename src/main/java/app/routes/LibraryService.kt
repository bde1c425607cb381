package app.routes

import com.altatix.client.Json
import com.altatix.client.library.LibraryEntryResponse
import com.altatix.client.library.LibraryFileResponse
import com.altatix.client.library.LibraryGrepHit
import com.altatix.client.library.LibraryResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.IndexedFile
import com.altatix.workspace.SourceParser
import java.io.File
import java.lang.classfile.Attributes
import java.lang.classfile.ClassFile
import java.lang.reflect.AccessFlag
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readLines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The libraries the open folder's build files declare ([BuildFiles] reads them), found where they
 * sit on this machine: the local Maven repository, Gradle's and Go's module caches, node_modules
 * and Python's site-packages. A jar is read as a zip, its source jar instead where one lies beside
 * it. A library's files go by `lib:<library id>!/<path>`, the name `/api/outline` reads.
 */
class LibraryService(private val home: Path = Path.of(System.getProperty("user.home"))) {
    /** A library's files: a jar's entries, or those under a folder ([listed] when a record names them). */
    private class LibraryFiles(val location: Path, val sources: Boolean, private val listed: List<String>? = null) {
        private val zip = Files.isRegularFile(location)

        fun paths(): List<String> = when {
            zip -> ZipFile(location.toFile()).use { jar -> jar.entries().asSequence().filterNot { it.isDirectory }.map { it.name }.toList() }
            listed != null -> listed
            else -> Files.walk(location).use { walk -> walk.filter(Files::isRegularFile).map { location.relativize(it).joinToString("/") }.toList() }
        }

        fun bytes(path: String): ByteArray? =
            if (zip) ZipFile(location.toFile()).use { jar -> jar.getEntry(path)?.takeUnless { it.isDirectory }?.let { jar.getInputStream(it).use { input -> input.readAllBytes() } } }
            // A record's "../../bin/x" lies outside the folder: not the library's to show.
            else location.resolve(path).normalize().takeIf { it.startsWith(location) && (listed == null || path in listed) && it.isRegularFile() }?.let(Files::readAllBytes)

        /** Hands each file to [visit] until it returns false; a jar is opened once for all. */
        fun visitAll(visit: (String, ByteArray) -> Boolean) {
            if (zip) ZipFile(location.toFile()).use { jar ->
                for (entry in jar.entries()) if (!entry.isDirectory && !visit(entry.name, jar.getInputStream(entry).use { it.readAllBytes() })) return
            } else for (path in paths()) if (!visit(path, bytes(path) ?: continue)) return
        }
    }

    // Found once per folder: a listing reads every build file and looks in several caches. A
    // refresh drops it, after the build files changed or libraries were installed.
    private val listings = ConcurrentHashMap<Path, List<LibraryResponse>>()
    private val known = ConcurrentHashMap<String, LibraryFiles>()

    fun refresh(folder: Path) {
        listings.remove(folder)
    }

    suspend fun listLibraries(folder: Path, names: List<String>): List<LibraryResponse> =
        listings[folder] ?: runInterruptible(Dispatchers.IO) { declared(folder, names) }.also { listings[folder] = it }

    private fun declared(folder: Path, names: List<String>): List<LibraryResponse> {
        val modules = BuildFiles.read(folder, names)
        // Another module of the same build is no library.
        val own = modules.map { it.key }.toSet()
        return modules.flatMap { module ->
            module.dependencies.filter { it.name !in own }.map { dependency ->
                val found = locate(module.build, dependency.name, dependency.version, folder.resolve(module.dir), folder)
                val version = found?.first ?: dependency.version
                val id = "${module.build}:${dependency.name}:${version.orEmpty()}"
                found?.let { known[id] = it.second }
                LibraryResponse(id, module.build, dependency.name, version, dependency.version, dependency.scope, projectId(module.dir),
                    found?.second?.location?.toString(), found?.second?.sources == true)
            }
        }
    }

    /** Files of the libraries (or of [library] alone) whose name holds [query], in any case. */
    suspend fun searchLibraries(folder: Path, names: List<String>, query: String, library: String?): List<LibraryEntryResponse> {
        val chosen = chosen(folder, names, library)
        return runInterruptible(Dispatchers.IO) {
            chosen.asSequence().flatMap { (id, files) ->
                files.paths().asSequence().filter { it.substringAfterLast('/').contains(query, ignoreCase = true) }.map { entry(id, it, false) }
            }.take(LIMIT).toList()
        }
    }

    /** Lines holding [query] in the libraries' text files; compiled files are passed over. */
    suspend fun grepLibraries(folder: Path, names: List<String>, query: String, library: String?): List<LibraryGrepHit> {
        val chosen = chosen(folder, names, library)
        return runInterruptible(Dispatchers.IO) {
            val hits = mutableListOf<LibraryGrepHit>()
            for ((id, files) in chosen) {
                if (hits.size >= LIMIT) break
                files.visitAll { path, bytes ->
                    if (!isBinary(bytes)) String(bytes).lineSequence().forEachIndexed { index, line ->
                        if (line.contains(query)) hits += LibraryGrepHit(id, path, index + 1, line.trim().take(300), handle(id, path))
                    }
                    hits.size < LIMIT
                }
            }
            hits.take(LIMIT)
        }
    }

    private suspend fun chosen(folder: Path, names: List<String>, library: String?): List<Pair<String, LibraryFiles>> =
        listLibraries(folder, names).filter { library == null || it.id == library }.mapNotNull { found -> known[found.id]?.let { found.id to it } }

    /** The files and folders right inside [path] ("" for the top) of [library]: folders first. */
    suspend fun libraryEntries(library: String, path: String): List<LibraryEntryResponse> = runInterruptible(Dispatchers.IO) {
        val prefix = path.trim('/').let { if (it.isEmpty()) "" else "$it/" }
        filesOf(library).paths().filter { it.startsWith(prefix) }
            .map { it.removePrefix(prefix).let { rest -> rest.substringBefore('/') to ('/' in rest) } }
            .distinct().sortedWith(compareBy({ !it.second }, { it.first }))
            .map { (name, folder) -> entry(library, prefix + name, folder) }
    }

    suspend fun openLibrary(library: String, path: String): LibraryFileResponse = runInterruptible(Dispatchers.IO) {
        val bytes = read(library, path)
        if (isBinary(bytes)) throw LibraryException(415, "$path is compiled or binary, and $library has no source for it here.")
        LibraryFileResponse(library, path, handle(library, path), GrammarRegistry.nameForFile(path), String(bytes))
    }

    suspend fun findLibrary(folder: Path, names: List<String>, ecosystem: String, name: String, version: String?): LibraryResponse =
        listLibraries(folder, names).firstOrNull { it.ecosystem == ecosystem && it.name == name && (version == null || it.version == version) }
            ?: throw LibraryException(404, "The build files declare no $ecosystem library $name${version?.let { " $it" }.orEmpty()}.")

    /**
     * The outline of a `lib:` file: parsed where a grammar reads it; for a class file without
     * sources, its class, fields and methods, placed by the line numbers it was compiled with.
     */
    suspend fun outline(file: String): List<SymbolResponse> = runInterruptible(Dispatchers.IO) {
        val library = file.removePrefix("lib:").substringBefore("!/")
        val path = file.substringAfter("!/", "")
        // Like the index's outline, a file not found has none.
        val bytes = findFiles(library)?.bytes(path) ?: return@runInterruptible emptyList()
        val language = GrammarRegistry.nameForFile(path)
        when {
            path.endsWith(".class") -> classOutline(file, bytes)
            language != null -> String(bytes).let { CodeIndex("", listOf(IndexedFile(file, it, SourceParser.parse(language, it)))).outline(file) }
            else -> emptyList()
        }
    }

    private fun classOutline(file: String, bytes: ByteArray): List<SymbolResponse> {
        val model = ClassFile.of().parse(bytes)
        val owner = model.thisClass().asInternalName().substringAfterLast('/')
        val methods = model.methods().filterNot { it.flags().has(AccessFlag.SYNTHETIC) || it.methodName().stringValue() == "<clinit>" }.map { method ->
            val lines = method.code().flatMap { it.findAttribute(Attributes.lineNumberTable()) }.map { table -> table.lineNumbers().map { it.lineNumber() } }.orElse(emptyList())
            val name = method.methodName().stringValue().let { if (it == "<init>") owner else it }
            SymbolResponse("$file#$name${method.methodType().stringValue()}", name, "method", file, lines.minOrNull() ?: 0, lines.maxOrNull() ?: 0, true)
        }
        val fields = model.fields().filterNot { it.flags().has(AccessFlag.SYNTHETIC) }.map {
            SymbolResponse("$file#${it.fieldName().stringValue()}", it.fieldName().stringValue(), "field", file, 0, 0, false)
        }
        val placed = methods.filter { it.startLine > 0 }
        val kind = if (model.flags().has(AccessFlag.INTERFACE)) "interface" else "class"
        val type = SymbolResponse(file, owner, kind, file, placed.minOfOrNull { it.startLine } ?: 0, placed.maxOfOrNull { it.endLine } ?: 0, false)
        return listOf(type) + fields + methods.sortedBy { it.startLine }
    }

    private fun read(library: String, path: String): ByteArray =
        filesOf(library).bytes(path) ?: throw LibraryException(404, "$library has no file $path.")

    // A Maven, Gradle, Python or Go library is found again from its id alone, so entries and open
    // work with no folder open; an npm one sits in a folder and is known once listed.
    private fun findFiles(library: String): LibraryFiles? = known[library]
        ?: locate(library.substringBefore(':'), library.substringAfter(':').substringBeforeLast(':'), library.substringAfterLast(':').ifEmpty { null }, null, null)
            ?.second?.also { known[library] = it }

    private fun filesOf(library: String): LibraryFiles =
        findFiles(library) ?: throw LibraryException(404, "$library is not on this machine; list the libraries first.")

    private fun entry(library: String, path: String, folder: Boolean) = LibraryEntryResponse(library, path, folder, handle(library, path))

    private fun handle(library: String, path: String) = "lib:$library!/$path"

    /** Where [name] is on this machine: the version found there and its files; null when nowhere. */
    private fun locate(ecosystem: String, name: String, version: String?, dir: Path?, folder: Path?): Pair<String?, LibraryFiles>? = when (ecosystem) {
        "maven", "gradle" -> jvm(name, version)
        "npm" -> npm(name, dir, folder)
        "python" -> python(name, folder)
        "go" -> goModuleFolder(name, version ?: "").takeIf { it.isDirectory() }?.let { version to LibraryFiles(it, true) }
        else -> null
    }

    private fun jvm(name: String, version: String?): Pair<String?, LibraryFiles>? {
        val (group, artifact) = name.split(':').takeIf { it.size == 2 } ?: return null
        return jvmFolders(group, artifact).firstNotNullOfOrNull { dir ->
            // A version the build fills in (a property, a range, a BOM's) is taken as the newest one here.
            val chosen = version?.takeIf { Regex("""[\w.+-]+""").matches(it) } ?: versionsIn(dir).maxWithOrNull(versionOrder)
            val files = chosen?.let { dir.resolve(it) }?.takeIf { it.isDirectory() }?.let { d -> Files.walk(d, 2).use { walk -> walk.toList() } }.orEmpty()
            val jar = files.firstOrNull { it.name == "$artifact-$chosen.jar" }
            val sources = files.firstOrNull { it.name == "$artifact-$chosen-sources.jar" }
            jar?.let { chosen to LibraryFiles(sources ?: it, sources != null) }
        }
    }

    // Maven's local repository, then Gradle's cache (which adds a folder per file hash).
    private fun jvmFolders(group: String, artifact: String): List<Path> = listOf(
        home.resolve(".m2/repository").resolve(group.replace('.', '/')).resolve(artifact),
        home.resolve(".gradle/caches/modules-2/files-2.1").resolve(group).resolve(artifact),
    )

    private fun versionsIn(dir: Path): List<String> =
        if (dir.isDirectory()) dir.listDirectoryEntries().filter { it.isDirectory() }.map { it.name } else emptyList()

    // Node looks in node_modules from the package's folder upwards; here no higher than the open folder.
    private fun npm(name: String, dir: Path?, folder: Path?): Pair<String?, LibraryFiles>? {
        var at = dir ?: return null
        while (true) {
            val manifest = at.resolve("node_modules").resolve(name).resolve("package.json")
            if (manifest.isRegularFile()) {
                return runCatching { Json.mapper.readTree(Files.readString(manifest)).path("version").asString() }.getOrNull() to LibraryFiles(manifest.parent, true)
            }
            if (at == folder) return null
            at = at.parent ?: return null
        }
    }

    // The installed distribution's record lists its files; without one (Debian drops it), the
    // package folder of that name.
    private fun python(name: String, folder: Path?): Pair<String?, LibraryFiles>? {
        val wanted = pythonName(name)
        for (site in siteFolders(folder)) {
            val info = site.listDirectoryEntries("*.dist-info").firstOrNull { pythonName(it.name.substringBefore('-')) == wanted }
            val version = info?.name?.removeSuffix(".dist-info")?.substringAfter('-')
            val record = info?.resolve("RECORD")?.takeIf { it.isRegularFile() }?.readLines()?.map { it.substringBefore(',') }?.filter { it.isNotEmpty() }
            if (record != null) return version to LibraryFiles(site, true, record)
            site.resolve(wanted).takeIf { it.isDirectory() }?.let { return version to LibraryFiles(it, true) }
        }
        return null
    }

    private fun pythonName(name: String) = name.lowercase().replace(Regex("[-_.]+"), "_")

    private fun siteFolders(folder: Path?): List<Path> =
        (listOfNotNull(folder?.resolve(".venv/lib"), folder?.resolve("venv/lib")) + listOf(home.resolve(".local/lib"), Path.of("/usr/local/lib"), Path.of("/usr/lib")))
            .filter { it.isDirectory() }
            .flatMap { lib -> lib.listDirectoryEntries("python3*").flatMap { listOf(it.resolve("site-packages"), it.resolve("dist-packages")) } }
            .filter { it.isDirectory() }

    // Go's module cache writes an upper-case letter as '!' and the letter in lower case.
    private fun goModuleFolder(module: String, version: String): Path {
        val cache = System.getenv("GOMODCACHE")?.let { Path.of(it) }
            ?: (System.getenv("GOPATH")?.substringBefore(File.pathSeparator)?.let { Path.of(it) } ?: home.resolve("go")).resolve("pkg/mod")
        return cache.resolve(module.replace(Regex("[A-Z]")) { "!" + it.value.lowercase() } + "@" + version)
    }

    /** The versions of [name] this machine keeps, oldest first: what a check without the registries can still tell. */
    fun localVersions(ecosystem: String, name: String): List<String> = when (ecosystem) {
        "maven", "gradle" -> name.split(':').takeIf { it.size == 2 }?.let { (group, artifact) -> jvmFolders(group, artifact).flatMap(::versionsIn) }.orEmpty()
        "go" -> goModuleFolder(name, "").let { at -> at.parent.takeIf { it.isDirectory() }?.listDirectoryEntries("${at.name}*")?.map { it.name.substringAfter('@') }.orEmpty() }
        else -> emptyList()
    }.distinct().sortedWith(versionOrder)

    companion object {
        private const val LIMIT = 500

        private fun isBinary(bytes: ByteArray) = (0 until minOf(bytes.size, 8000)).any { bytes[it] == 0.toByte() }

        /** Part by part, numbers as numbers; a release comes after its own "-rc1" or "-beta". */
        val versionOrder = Comparator<String> { a, b ->
            val x = a.split('.', '-')
            val y = b.split('.', '-')
            (0 until maxOf(x.size, y.size)).asSequence().map { i ->
                val p = x.getOrNull(i)
                val q = y.getOrNull(i)
                when {
                    p == null -> if (q!!.toIntOrNull() == null) 1 else -1
                    q == null -> if (p.toIntOrNull() == null) -1 else 1
                    else -> p.toIntOrNull()?.let { m -> q.toIntOrNull()?.let { m.compareTo(it) } } ?: p.compareTo(q)
                }
            }.firstOrNull { it != 0 } ?: 0
        }
    }
}
