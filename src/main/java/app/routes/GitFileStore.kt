package app.routes

import com.altatix.git.GitInfo
import com.altatix.git.GitRef
import com.altatix.git.blame.BlameCommit
import com.altatix.git.blame.BlameLine
import com.altatix.git.blame.GitLineBlame
import com.altatix.workspace.SourceFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Git's output in [dir]; a failing command (not a repository, an unknown revision…) is the caller's 400. */
internal suspend fun gitIn(dir: Path, vararg args: String): String = gitOrNull(dir, *args)
    ?: throw HttpStatusException(400, "git ${args.first()} failed in $dir: not a git repository, or an unknown revision or path.")

internal suspend fun gitOrNull(dir: Path, vararg args: String): String? = runInterruptible(Dispatchers.IO) { SourceFiles.git(dir, *args) }

/** A revision given by the client is never read by git as an option. */
internal fun revision(rev: String, name: String): String {
    if (rev.startsWith("-")) throw HttpStatusException(400, "`$name` is a revision, not an option: $rev")
    return rev
}

/** Git info, blame and files at a revision of the repository the git routes work on ([repo]). */
class GitFileStore(private val repo: () -> Path?) {
    private fun dir(): Path = repo() ?: throw HttpStatusException(409, "Open a folder first: git reads its repository.")

    suspend fun info(): GitInfo {
        val dir = dir()
        val top = gitIn(dir, "rev-parse", "--show-toplevel").trim()
        val branch = gitOrNull(dir, "symbolic-ref", "--short", "-q", "HEAD")?.trim()?.ifEmpty { null }
        // An empty repository has no HEAD commit yet.
        val head = gitOrNull(dir, "rev-parse", "-q", "--verify", "HEAD^{commit}")?.trim()
        val dirty = gitIn(dir, "status", "--porcelain").isNotBlank()
        val kinds = mapOf("refs/heads/" to "branch", "refs/remotes/" to "remote", "refs/tags/" to "tag")
        val refs = gitIn(dir, "for-each-ref", "--format=%(refname)%1f%(refname:short)%1f%(objectname)%1f%(subject)%1f%(creatordate:unix)", *kinds.keys.toTypedArray())
            // origin/HEAD only points at a remote branch listed beside it.
            .lines().filter { it.isNotBlank() && !it.substringBefore('\u001f').endsWith("/HEAD") }
            .map { line ->
                val f = line.split('\u001f')
                GitRef(f[1], kinds.entries.first { f[0].startsWith(it.key) }.value, f[2], f[3], f[4].toLongOrNull() ?: 0)
            }
        // The default branch: the remote's HEAD, else a local main or master.
        val main = gitOrNull(dir, "symbolic-ref", "--short", "-q", "refs/remotes/origin/HEAD")?.trim()?.ifEmpty { null }
            ?: refs.firstOrNull { it.kind == "branch" && it.name in setOf("main", "master") }?.name
        val (base, suggestedHead, suggestion) = when {
            branch != null && main != null && main != branch && main.substringAfter('/') != branch ->
                Triple(main, branch, "Review $branch against $main.")
            head != null && gitOrNull(dir, "rev-parse", "-q", "--verify", "HEAD~1") != null ->
                Triple(gitIn(dir, "rev-parse", "HEAD~1").trim(), branch ?: head, "Review the last commit.")
            else -> Triple(null, null, null)
        }
        return GitInfo(top, branch, head, dirty, base, suggestedHead, suggestion, refs)
    }

    /** `git blame --porcelain` of the file as it is in the work tree (uncommitted lines show git's zero sha). */
    suspend fun blame(path: String): GitLineBlame {
        if (path.isBlank()) throw HttpStatusException(400, "Name a file: ?path=")
        val out = gitIn(dir(), "blame", "--porcelain", "--", path)
        val header = Regex("^([0-9a-f]{40,64}) \\d+ (\\d+)")
        val commits = LinkedHashMap<String, MutableMap<String, String>>()
        val lines = mutableListOf<BlameLine>()
        var sha = ""
        var number = 0
        for (l in out.lines()) {
            val h = header.find(l)
            when {
                l.startsWith("\t") -> lines += BlameLine(number, sha, l.substring(1))
                h != null -> {
                    sha = h.groupValues[1]
                    number = h.groupValues[2].toInt()
                    commits.getOrPut(sha) { mutableMapOf() }
                }
                // The commit's fields come once, after its first line's header.
                else -> commits[sha]?.put(l.substringBefore(' '), l.substringAfter(' ', ""))
            }
        }
        return GitLineBlame(
            commits.map { (s, f) -> BlameCommit(s, f["author"].orEmpty(), f["author-time"]?.toLongOrNull() ?: 0, f["summary"].orEmpty()) },
            lines,
        )
    }

    /** The file's text at [rev] (HEAD when blank): null when it is not there or is binary. */
    suspend fun fileContent(rev: String, path: String): String? {
        val text = gitOrNull(dir(), "cat-file", "blob", "${revision(rev.ifBlank { "HEAD" }, "rev")}:$path") ?: return null
        return text.takeUnless { '\u0000' in it }
    }
}

/**
 * The git repositories under the open folder (the folder's own, nested ones and submodules) and
 * the one the git routes work on: the chosen one while it is under the open folder, else the folder.
 */
class RepositoryService(private val folder: () -> Path?) {
    @Volatile private var chosen: Path? = null

    fun current(): Path? {
        val root = folder() ?: return null
        return chosen?.takeIf { it.startsWith(root) && it != root } ?: root
    }

    suspend fun listRepositories(): Map<String, Any?> {
        val root = folder() ?: throw HttpStatusException(409, "Open a folder first: its git repositories are listed.")
        val repos = runInterruptible(Dispatchers.IO) { find(root) }.map { dir ->
            mapOf("repo" to root.relativize(dir).toString().ifEmpty { "." }, "name" to (dir.fileName ?: dir).toString(),
                "branch" to gitOrNull(dir, "symbolic-ref", "--short", "-q", "HEAD")?.trim())
        }
        return mapOf("repositories" to repos, "current" to current()?.let { root.relativize(it).toString().ifEmpty { "." } })
    }

    suspend fun updateRepository(repo: String?): Map<String, Any?> {
        val root = folder() ?: throw HttpStatusException(409, "Open a folder first: its git repositories are listed.")
        chosen = if (repo.isNullOrBlank() || repo == ".") null else root.resolve(repo).normalize().also { dir ->
            if (dir !in runInterruptible(Dispatchers.IO) { find(root) }) throw HttpStatusException(404, "No git repository at $repo under the open folder.")
        }
        return listRepositories()
    }

    /** Folders holding a `.git` (a folder, or a file for submodules and worktrees), a few levels deep. */
    private fun find(root: Path): List<Path> {
        val found = mutableListOf<Path>()
        Files.walkFileTree(root, emptySet(), MAX_DEPTH, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (dir != root && dir.fileName.toString().let { it.startsWith(".") || it == "node_modules" }) return FileVisitResult.SKIP_SUBTREE
                if (Files.exists(dir.resolve(".git"))) found.add(dir.normalize())
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
        return found
    }

    private companion object {
        const val MAX_DEPTH = 4
    }
}
