package app.routes

import com.altatix.client.request.vcs.VcsBranchRequest
import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.client.request.vcs.VcsProposalRequest
import com.altatix.client.request.vcs.VcsResolveRequest
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

data class VcsFile(val path: String, val index: String, val worktree: String, val conflicted: Boolean)

data class VcsStatus(
    val branch: String?,
    val upstream: String?,
    val ahead: Int,
    val behind: Int,
    /** "merge", "rebase", "cherry-pick" or null: what [VcsRoutes]' abort and continue act on. */
    val operation: String?,
    val files: List<VcsFile>,
)

data class VcsDiff(val path: String, val text: String)

data class VcsCommit(val sha: String, val author: String, val email: String, val time: Long, val subject: String)

data class VcsLog(val commits: List<VcsCommit>, val offset: Int, val limit: Int)

data class VcsShow(val commit: VcsCommit, val body: String, val files: List<String>, val diff: String)

data class VcsBranch(val name: String, val sha: String, val upstream: String?, val remote: Boolean, val current: Boolean)

data class VcsBranches(val current: String?, val branches: List<VcsBranch>)

data class VcsCommitResult(val sha: String, val pushed: Boolean, val output: String)

/** Git's own report of a remote operation ([output]) and the status after it. */
data class VcsSync(val output: String, val status: VcsStatus)

data class VcsOutgoing(val upstream: String?, val commits: List<VcsCommit>)

/** The three sides of a conflicted file (null when that side has no such file) and its text now. */
data class VcsConflict(val path: String, val base: String?, val ours: String?, val theirs: String?, val merged: String)

data class VcsCheckProblem(val path: String, val line: Int, val message: String)

data class VcsChecks(val clean: Boolean, val problems: List<VcsCheckProblem>)

/** A drafted commit [message] built from the change, and the AI's own answer as [note]. */
data class VcsMessage(val message: String, val stat: String, val note: String)

/** [text] is the proposal; [resolved] is false when both sides changed and the markers remain. */
data class VcsProposal(val path: String, val text: String, val resolved: Boolean, val reason: String, val note: String)

/**
 * Version control of the open folder over the `git` CLI. A failed git command answers git's own
 * message as a 409 (code GIT); commit messages and conflict proposals also ask [model].
 */
class VcsService(private val root: () -> Path?, private val model: ChatModel) {

    private fun folder(): Path = root() ?: throw ErrorCodeException("NO_FOLDER", "Open a folder first.", 409)

    /**
     * Git's standard output, followed by its standard error when [report] (where fetch, pull and
     * push tell what they did, failing too: a pull's CONFLICT lines are on stdout); [allowed] are
     * the exit codes that are not failures.
     */
    private suspend fun git(vararg args: String, allowed: Set<Int> = setOf(0), report: Boolean = false): String {
        val dir = folder()
        return runInterruptible(Dispatchers.IO) {
            val builder = ProcessBuilder(listOf("git", "-c", "core.quotepath=off", "-C", dir.toString()) + args)
            // A remote asking for a password must fail, not wait for a terminal.
            builder.environment()["GIT_TERMINAL_PROMPT"] = "0"
            val process = builder.redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null"))).start()
            // Read stderr aside so neither pipe fills while the other is read.
            val err = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
            val out = process.inputStream.bufferedReader().readText()
            process.waitFor(5, TimeUnit.MINUTES)
            val code = process.exitValue()
            if (code !in allowed) {
                val message = if (report) out + err.get() else err.get().trim().ifEmpty { out }
                throw ErrorCodeException("GIT", message.trim().ifEmpty { "git ${args.first()} failed ($code)" }, 409)
            }
            if (report) out + err.get() else out
        }
    }

    /** Git's output, or null when the command fails (a ref that does not exist, no upstream). */
    private suspend fun quiet(vararg args: String): String? = runCatching { git(*args) }.getOrNull()

    private suspend fun hasHead(): Boolean = quiet("rev-parse", "--verify", "-q", "HEAD") != null

    suspend fun status(): VcsStatus {
        val entries = git("status", "--porcelain=v1", "-b", "-z").split('\u0000')
        val head = entries.first().removePrefix("## ")
        // "main...origin/main [ahead 1, behind 2]", "No commits yet on main" or "HEAD (no branch)".
        val names = head.substringBefore(" [").removePrefix("No commits yet on ").removePrefix("Initial commit on ")
        val branch = names.substringBefore("...").takeUnless { it.startsWith("HEAD (") }
        val upstream = names.substringAfter("...", "").ifEmpty { null }
        fun count(word: String) = Regex("$word (\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 0
        val files = ArrayList<VcsFile>()
        var i = 1
        while (i < entries.size) {
            val entry = entries[i++]
            if (entry.length < 4) continue
            val x = entry[0]
            val y = entry[1]
            // A rename or copy is followed by its old name.
            if (x == 'R' || x == 'C') i++
            val conflicted = x == 'U' || y == 'U' || (x == 'A' && y == 'A') || (x == 'D' && y == 'D')
            files += VcsFile(entry.substring(3), x.toString(), y.toString(), conflicted)
        }
        return VcsStatus(branch, upstream, count("ahead"), count("behind"), operation(), files)
    }

    private suspend fun operation(): String? {
        val dir = folder()
        suspend fun exists(name: String) = git("rev-parse", "--git-path", name).trim().let { Files.exists(dir.resolve(it)) }
        return when {
            exists("rebase-merge") || exists("rebase-apply") -> "rebase"
            exists("MERGE_HEAD") -> "merge"
            exists("CHERRY_PICK_HEAD") -> "cherry-pick"
            else -> null
        }
    }

    /** The change of [path] (every file when blank) from HEAD to the working tree, staged or not. */
    suspend fun diff(path: String): VcsDiff {
        // Before the first commit the change is against the empty tree.
        val base = if (hasHead()) "HEAD" else git("hash-object", "-t", "tree", "/dev/null").trim()
        return VcsDiff(path, git("diff", "--no-color", "--no-ext-diff", "-M", base, "--", *listOfNotNull(path.ifBlank { null }).toTypedArray()))
    }

    suspend fun init(): VcsStatus {
        git("init", "-q")
        return status()
    }

    suspend fun commit(request: VcsCommitRequest): VcsCommitResult {
        if (request.message.isBlank()) throw ErrorCodeException("NO_MESSAGE", "A commit needs a message.", 400)
        git("add", "-A", "--", *request.paths.toTypedArray())
        val args = listOf("commit", "-q", "-m", request.message, "--") + request.paths
        git(*args.toTypedArray())
        val sha = git("rev-parse", "HEAD").trim()
        return if (request.push) VcsCommitResult(sha, true, push().output) else VcsCommitResult(sha, false, "")
    }

    /** Takes back the last commit, [sha], keeping its changes staged; an older commit is refused. */
    suspend fun undoCommit(sha: String): VcsStatus {
        val head = git("rev-parse", "HEAD").trim()
        if (sha.isBlank() || !head.startsWith(sha)) throw ErrorCodeException("NOT_LAST_COMMIT", "Only the last commit ($head) can be undone.", 409)
        git("reset", "-q", "--soft", "HEAD~1")
        return status()
    }

    /** Puts [paths] back as they are in HEAD, staged and in the working tree. */
    suspend fun rollback(paths: List<String>): VcsStatus {
        if (paths.isEmpty()) throw ErrorCodeException("NO_PATHS", "Name the files to roll back.", 400)
        git("restore", "--source=HEAD", "--staged", "--worktree", "--", *paths.toTypedArray())
        return status()
    }

    private fun commits(text: String): List<VcsCommit> = text.split('\u001e').filter { it.isNotBlank() }.map {
        val f = it.trim().split('\u001f')
        VcsCommit(f[0], f[1], f[2], f[3].toLong(), f[4])
    }

    suspend fun log(request: VcsLogRequest): VcsLog {
        if (!hasHead()) return VcsLog(emptyList(), request.offset, request.limit)
        val args = mutableListOf("log", "--format=%x1e$FORMAT", "--skip=${request.offset}", "-n", "${request.limit}")
        if (request.text.isNotEmpty()) {
            args += "--grep=${request.text}"
            args += if (request.regex) "-E" else "-F"
            if (!request.caseSensitive) args += "-i"
        }
        request.author?.let { args += "--author=$it" }
        request.sinceEpochSeconds?.let { args += "--since=@$it" }
        request.branch?.let { args += it }
        args += "--"
        args += request.paths
        return VcsLog(commits(git(*args.toTypedArray())), request.offset, request.limit)
    }

    suspend fun show(sha: String): VcsShow {
        val commit = commits(git("show", "-s", "--format=%x1e$FORMAT", sha)).single()
        val body = git("show", "-s", "--format=%b", sha).trim()
        val files = git("show", "--format=", "--name-only", sha).lines().filter { it.isNotBlank() }
        return VcsShow(commit, body, files, git("show", "--format=", "--no-color", "--no-ext-diff", sha))
    }

    suspend fun branches(): VcsBranches {
        val text = git("for-each-ref", "--format=%(refname)%1f%(objectname)%1f%(upstream:short)%1f%(HEAD)", "refs/heads", "refs/remotes")
        val branches = text.lines().filter { it.isNotBlank() }.mapNotNull { line ->
            val (ref, sha, upstream, head) = line.split('\u001f')
            // origin/HEAD only points at another remote branch.
            if (ref.endsWith("/HEAD")) return@mapNotNull null
            val remote = ref.startsWith("refs/remotes/")
            VcsBranch(ref.removePrefix("refs/heads/").removePrefix("refs/remotes/"), sha, upstream.ifEmpty { null }, remote, head == "*")
        }
        val current = quiet("symbolic-ref", "-q", "--short", "HEAD")?.trim()
        return VcsBranches(current, branches)
    }

    suspend fun checkout(name: String): VcsBranches {
        git("checkout", "-q", name)
        return branches()
    }

    /**
     * The switch: the local branch [name] names, checked out. A name not known locally is looked
     * for on the remotes after a fetch ("origin/x" or "x"), and checked out as a local branch that
     * tracks it. Null when no branch has that name, so nothing was checked out.
     */
    suspend fun resolveBranch(name: String): String? {
        if (name.isBlank()) return null
        suspend fun known(ref: String) = quiet("rev-parse", "--verify", "-q", ref) != null
        if (known("refs/heads/$name")) {
            git("checkout", "-q", name)
            return name
        }
        val remotes = git("remote").lines().filter { it.isNotBlank() }
        if (remotes.isEmpty()) return null
        git("fetch", "-q", "--all", "--prune")
        // "origin/x" names the remote branch itself; a bare "x" is looked for on each remote.
        val (remote, branch) = remotes.firstNotNullOfOrNull { r ->
            val b = if (name.startsWith("$r/")) name.removePrefix("$r/") else name
            (r to b).takeIf { known("refs/remotes/$r/$b") }
        } ?: return null
        if (!known("refs/heads/$branch")) git("branch", "-q", "--track", branch, "$remote/$branch")
        git("checkout", "-q", branch)
        return branch
    }

    suspend fun createBranch(request: VcsBranchRequest): VcsBranches {
        git("branch", request.name, *listOfNotNull(request.from).toTypedArray())
        return branches()
    }

    suspend fun addRemote(name: String, url: String): Map<String, String> {
        git("remote", "add", name, url)
        return git("remote", "-v").lines().filter { it.endsWith("(fetch)") }
            .associate { it.substringBefore('\t') to it.substringAfter('\t').removeSuffix(" (fetch)") }
    }

    suspend fun fetch(): VcsSync = VcsSync(git("fetch", "--all", "--prune", report = true).trim(), status())

    suspend fun pull(rebase: Boolean?): VcsSync {
        val how = when (rebase) { true -> listOf("--rebase"); false -> listOf("--no-rebase"); null -> emptyList() }
        return VcsSync(git("pull", *how.toTypedArray(), report = true).trim(), status())
    }

    /**
     * Pushes the current branch. A branch without an upstream goes to the remote of that name on
     * "origin" (else the only remote) and tracks it; with no remote, git answers why it cannot.
     */
    suspend fun push(): VcsSync {
        val upstream = quiet("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{u}")
        val remotes = git("remote").lines().filter { it.isNotBlank() }
        val target = remotes.firstOrNull { it == "origin" } ?: remotes.singleOrNull()
        val args = if (upstream == null && target != null) listOf("push", "-u", target, "HEAD") else listOf("push")
        return VcsSync(git(*args.toTypedArray(), report = true).trim(), status())
    }

    /** The commits not yet on the upstream (on no remote at all when the branch has none). */
    suspend fun outgoing(): VcsOutgoing {
        if (!hasHead()) return VcsOutgoing(null, emptyList())
        val upstream = quiet("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{u}")?.trim()
        val range = if (upstream != null) listOf("$upstream..HEAD") else listOf("HEAD", "--not", "--remotes")
        return VcsOutgoing(upstream, commits(git("log", "--format=%x1e$FORMAT", *range.toTypedArray())))
    }

    private suspend fun running(): String =
        operation() ?: throw ErrorCodeException("NO_MERGE", "No merge, rebase or cherry-pick is in progress.", 409)

    suspend fun abort(): VcsStatus {
        git(running(), "--abort")
        return status()
    }

    /** Ends the merge (or goes on with the rebase or cherry-pick) once its conflicts are resolved. */
    suspend fun continueMerge(): VcsStatus {
        when (val op = running()) {
            "merge" -> git("commit", "-q", "--no-edit")
            else -> git("-c", "core.editor=true", op, "--continue")
        }
        return status()
    }

    suspend fun conflict(path: String): VcsConflict {
        if (status().files.none { it.path == path && it.conflicted }) {
            throw ErrorCodeException("NO_CONFLICT", "$path has no conflict.", 404)
        }
        suspend fun stage(n: Int) = quiet("show", ":$n:$path")
        val merged = runInterruptible(Dispatchers.IO) { Files.readString(folder().resolve(path)) }
        return VcsConflict(path, stage(1), stage(2), stage(3), merged)
    }

    /** Writes the chosen text of a conflicted file and stages it, which marks it resolved. */
    suspend fun resolve(request: VcsResolveRequest): VcsStatus {
        val file = folder().resolve(request.path).normalize()
        if (request.path.isBlank() || !file.startsWith(folder())) throw ErrorCodeException("BAD_PATH", "${request.path} is not in the folder.", 400)
        runInterruptible(Dispatchers.IO) { Files.writeString(file, request.text) }
        git("add", "--", request.path)
        return status()
    }

    /** `git diff --check` of [paths] against HEAD: whitespace errors and leftover conflict markers. */
    suspend fun checks(paths: List<String>): VcsChecks {
        val base = if (hasHead()) listOf("HEAD") else emptyList()
        // Exit code 2 means problems were found; they are the answer, not a failure.
        val text = git("diff", "--check", "--no-color", *base.toTypedArray(), "--", *paths.toTypedArray(), allowed = setOf(0, 2))
        val problems = text.lines().mapNotNull { line ->
            Regex("^(.+?):(\\d+): (.+)$").find(line)?.destructured?.let { (p, n, m) -> VcsCheckProblem(p, n.toInt(), m) }
        }
        return VcsChecks(problems.isEmpty(), problems)
    }

    /** A commit message for [paths] (every change when empty): its subject names the changed files. */
    suspend fun commitMessage(paths: List<String>): VcsMessage {
        val base = if (hasHead()) "HEAD" else git("hash-object", "-t", "tree", "/dev/null").trim()
        // New files are not in the diff until added; they count as added without touching the index.
        val added = git("ls-files", "--others", "--exclude-standard", "--", *paths.toTypedArray()).lines().filter { it.isNotBlank() }
        val names = git("diff", "--name-status", base, "--", *paths.toTypedArray()).lines().filter { it.isNotBlank() } + added.map { "A\t$it" }
        if (names.isEmpty()) throw ErrorCodeException("NO_CHANGES", "There is nothing to commit.", 409)
        val stat = git("diff", "--stat", base, "--", *paths.toTypedArray()).trimEnd()
        val verbs = mapOf('A' to "Add", 'D' to "Delete", 'R' to "Rename")
        val subject = names.groupBy { verbs[it[0]] ?: "Update" }.entries.joinToString("; ") { (verb, lines) ->
            val files = lines.map { it.substringAfterLast('\t').substringAfterLast('/') }
            "$verb ${files.take(3).joinToString(", ")}${if (files.size > 3) " and ${files.size - 3} more" else ""}"
        }
        val diff = git("diff", "--no-color", base, "--", *paths.toTypedArray()).take(20_000)
        val note = runInterruptible(Dispatchers.IO) { model.chat("Write a commit message for this change.\n$stat\n\n$diff") }
        return VcsMessage("$subject\n\n$stat", stat, note)
    }

    /**
     * A resolution of a conflicted file: the side that changed when only one did, either side when
     * both made the same change; otherwise the file keeps its markers for the user to settle.
     */
    suspend fun propose(request: VcsProposalRequest): VcsProposal {
        val c = conflict(request.path)
        val (text, reason) = when {
            c.ours == c.theirs -> (c.ours ?: "") to "Both sides made the same change."
            c.ours == c.base -> (c.theirs ?: "") to "Only their side changed the file."
            c.theirs == c.base -> (c.ours ?: "") to "Only our side changed the file."
            else -> c.merged to "Both sides changed the file; the conflicting parts are left marked."
        }
        val resolved = !reason.startsWith("Both sides changed")
        val prompt = "Propose a resolution of the merge conflict in ${c.path}. ${request.hint}\n" +
            "BASE:\n${c.base.orEmpty()}\nOURS:\n${c.ours.orEmpty()}\nTHEIRS:\n${c.theirs.orEmpty()}"
        val note = runInterruptible(Dispatchers.IO) { model.chat(prompt.take(40_000)) }
        return VcsProposal(c.path, text, resolved, reason, note)
    }

    private companion object {
        const val FORMAT = "%H%x1f%an%x1f%ae%x1f%at%x1f%s"
    }
}
