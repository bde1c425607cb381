package app.routes

import com.altatix.findbugs.FindBugsGuide
import com.altatix.skills.SkillChange
import com.altatix.skills.SkillCopyResponse
import com.altatix.skills.SkillInstall
import com.altatix.skills.SkillLocation
import com.altatix.skills.SkillResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The agent skills the app offers, its own find-bugs skill (the guide's overview) and those fetched
 * from a URL into [fetched], and their `<name>/SKILL.md` files as each coding-agent client reads
 * them from the user's [home] or the open folder. Files in the folder are written by [codeService],
 * the one writer of project files.
 */
class SkillService(
    private val fetched: Path,
    private val home: Path,
    private val root: () -> Path?,
    private val codeService: CodeService,
) {
    suspend fun list(): List<SkillResponse> = offered().map { (name, offer) -> describe(name, offer) }

    suspend fun copy(location: SkillLocation): SkillCopyResponse {
        val text = offer(location.name).second
        return SkillCopyResponse(location.name, location.client, location.scope, target(location)?.toString(), text)
    }

    suspend fun change(change: SkillChange): SkillResponse {
        val location = SkillLocation(change.name, change.client, change.scope)
        val offer = offer(change.name)
        val file = target(location) ?: throw HttpStatusException(409, "Open a folder first.")
        if (location.scope == "project") {
            val path = "${clients[location.client]}/${location.name}/SKILL.md"
            // No file yet: it is written as new.
            val version = try { codeService.readFile(path).version } catch (_: HttpStatusException) { null }
            if (change.installed) codeService.saveFile(path, offer.second, version)
            else if (version != null) codeService.deleteFile(path, version)
        } else runInterruptible(Dispatchers.IO) {
            if (change.installed) {
                Files.createDirectories(file.parent)
                Files.writeString(file, offer.second)
            } else Files.deleteIfExists(file)
        }
        return describe(change.name, offer)
    }

    /** Keeps a skill fetched from [source]; its name comes from its front matter. */
    suspend fun add(source: String, text: String): SkillResponse {
        val name = frontMatter(text)["name"].orEmpty()
        // The name becomes a folder name here and in each client's skills folder.
        require(name.matches(Regex("[a-z0-9][a-z0-9-]*")) && name != OWN) { "The skill at $source has no usable name in its front matter." }
        val dir = fetched.resolve(name)
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(dir)
            Files.writeString(dir.resolve("SKILL.md"), text)
            Files.writeString(dir.resolve("source"), source)
        }
        return describe(name, source to text)
    }

    /** Name to (source, text). */
    private suspend fun offered(): List<Pair<String, Pair<String, String>>> = runInterruptible(Dispatchers.IO) {
        val kept = if (Files.isDirectory(fetched)) fetched.listDirectoryEntries().filter { it.resolve("SKILL.md").isRegularFile() }.sorted() else emptyList()
        listOf(OWN to ("app" to ownText())) + kept.map { it.fileName.toString() to (it.resolve("source").readText() to it.resolve("SKILL.md").readText()) }
    }

    private suspend fun offer(name: String): Pair<String, String> =
        offered().firstOrNull { it.first == name }?.second ?: throw HttpStatusException(404, "There is no skill named $name.")

    private suspend fun describe(name: String, offer: Pair<String, String>): SkillResponse {
        val installs = clients.keys.flatMap { client ->
            scopes.map { scope ->
                val file = target(SkillLocation(name, client, scope))
                val text = file?.let { runInterruptible(Dispatchers.IO) { runCatching { it.readText() }.getOrNull() } }
                SkillInstall(client, scope, file?.toString(), text != null, text == offer.second)
            }
        }
        return SkillResponse(name, frontMatter(offer.second)["description"].orEmpty(), offer.first, installs)
    }

    /** Where [location]'s client reads the skill; null for the project when no folder is open. */
    private fun target(location: SkillLocation): Path? {
        val dir = clients[location.client] ?: throw IllegalArgumentException("Unknown client ${location.client}: ${clients.keys.joinToString()}.")
        val base = when (location.scope) {
            "user" -> home
            "project" -> root() ?: return null
            else -> throw IllegalArgumentException("The scope is user or project.")
        }
        return base.resolve(dir).resolve(location.name).resolve("SKILL.md")
    }

    companion object {
        private const val OWN = "find-bugs"

        /** Each client's skills folder, under the home folder or the project. */
        private val clients = mapOf("claude" to ".claude/skills", "codex" to ".codex/skills")
        private val scopes = listOf("user", "project")

        internal fun ownText() = "---\nname: $OWN\n" +
            "description: Test a change and hunt for its bugs with the wtfcode find-bugs commands: plan, run, report, learn.\n---\n\n" +
            FindBugsGuide.overview("wtfcode find-bugs") + "\n"

        /** The `key: value` lines between a skill's opening `---` lines. */
        private fun frontMatter(text: String): Map<String, String> {
            val lines = text.lines()
            if (lines.firstOrNull()?.trim() != "---") return emptyMap()
            return lines.drop(1).takeWhile { it.trim() != "---" }.filter { ':' in it }
                .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim().removeSurrounding("\"") }
        }
    }
}
