package app.routes

import com.altatix.client.Json
import com.altatix.client.request.TestProjectRequest
import com.altatix.client.response.TestProjectResponse
import com.altatix.client.response.TestSetupResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The test pilot's projects, one folder each under [dir] (`<id>/project.json`, its setup and what
 * the other test-pilot services keep for it). A project tests the app in a folder of the open folder.
 */
class TestProjectStore(private val dir: Path) {

    /** The projects whose app lies in [folder] or under it, oldest first. */
    suspend fun listProjects(folder: Path): List<TestProjectResponse> = withContext(Dispatchers.IO) {
        val base = folder.toAbsolutePath().normalize()
        all().filter { Path.of(it.root).startsWith(base) }.sortedBy { it.createdAt }
    }

    suspend fun createProject(folder: Path, request: TestProjectRequest): TestProjectResponse = withContext(Dispatchers.IO) {
        val root = appFolder(folder, request.path)
        val name = request.name?.trim().orEmpty().ifEmpty { root.fileName?.toString() ?: "app" }
        val project = TestProjectResponse(UUID.randomUUID().toString().take(8), name, root.toString(), System.currentTimeMillis())
        TestPilotFiles.write(home(project.id).resolve(PROJECT_FILE), project)
        project
    }

    suspend fun getProject(id: String): TestProjectResponse = findProject(id)

    /** Renames the project; a [TestProjectRequest.path] moves it to another folder under its open folder's root. */
    suspend fun updateProject(id: String, request: TestProjectRequest): TestProjectResponse = withContext(Dispatchers.IO) {
        val project = findProject(id)
        val root = request.path?.let { appFolder(Path.of(project.root), it) }?.toString() ?: project.root
        val changed = project.copy(name = request.name?.trim()?.ifEmpty { null } ?: project.name, root = root)
        TestPilotFiles.write(home(id).resolve(PROJECT_FILE), changed)
        changed
    }

    suspend fun deleteProject(id: String) = withContext(Dispatchers.IO) {
        findProject(id)
        home(id).toFile().deleteRecursively()
        Unit
    }

    /** The project whose id (or else name) is [key]: 404 when there is none. */
    suspend fun findProject(key: String): TestProjectResponse = withContext(Dispatchers.IO) {
        val byId = key.takeIf { ID.matches(it) }?.let { TestPilotFiles.read(home(it).resolve(PROJECT_FILE), TestProjectResponse::class.java) }
        byId ?: all().firstOrNull { it.name == key } ?: throw RunException(404, "There is no test project $key.")
    }

    /** The folder the project's services keep their files in. */
    fun home(id: String): Path {
        if (!ID.matches(id)) throw RunException(404, "There is no test project $id.")
        return dir.resolve(id)
    }

    /** Every project's folder. */
    fun homes(): List<Path> = if (dir.isDirectory()) dir.listDirectoryEntries().filter { it.isDirectory() } else emptyList()

    fun readSetup(id: String): TestSetupResponse =
        TestPilotFiles.read(home(id).resolve(SETUP_FILE), TestSetupResponse::class.java) ?: TestSetupResponse(id)

    fun writeSetup(setup: TestSetupResponse): TestSetupResponse = setup.also { TestPilotFiles.write(home(it.project).resolve(SETUP_FILE), it) }

    /** The app's address that the project's setup keeps: 409 until one is set. */
    fun origin(id: String): String =
        readSetup(id).web.origin ?: throw RunException(409, "Set the app's address in the project's setup first.")

    private fun all(): List<TestProjectResponse> =
        if (!dir.isDirectory()) emptyList()
        else dir.listDirectoryEntries().mapNotNull { TestPilotFiles.read(it.resolve(PROJECT_FILE), TestProjectResponse::class.java) }

    /**
     * The app's folder: [path] relative to [folder], which it must stay inside, and an existing
     * folder. An absolute path or one that climbs out with `..` is refused.
     */
    private fun appFolder(folder: Path, path: String?): Path {
        val base = folder.toAbsolutePath().normalize()
        val relative = path?.trim().orEmpty()
        if (relative.startsWith("/") || relative.startsWith("\\") || Path.of(relative).isAbsolute) {
            throw RunException(400, "The app's path is relative to the open folder: $relative is not.")
        }
        val root = base.resolve(relative).normalize()
        if (!root.startsWith(base)) throw RunException(400, "$relative is outside the open folder.")
        if (!root.isDirectory()) throw RunException(400, "$relative is not a folder of the open folder.")
        return root
    }

    private companion object {
        const val PROJECT_FILE = "project.json"
        const val SETUP_FILE = "setup.json"
        val ID = Regex("[A-Za-z0-9_-]{1,64}")
    }
}

/** The test pilot's JSON files: each written whole, through a sibling file moved into place. */
object TestPilotFiles {
    fun <T> read(file: Path, type: Class<T>): T? =
        if (Files.isRegularFile(file)) runCatching { Json.mapper.readValue(file.toFile(), type) }.getOrNull() else null

    fun write(file: Path, value: Any) {
        Files.createDirectories(file.parent)
        val staged = file.resolveSibling("${file.fileName}.part")
        Json.mapper.writeValue(staged.toFile(), value)
        Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Every `*.json` file of [dir] that reads as [type]. */
    fun <T> list(dir: Path, type: Class<T>): List<T> =
        if (!dir.isDirectory()) emptyList() else dir.listDirectoryEntries("*.json").sorted().mapNotNull { read(it, type) }
}
