/*
 * Exercises the version-control routes against real git repositories built in a temp directory.
 * vcs() installs the routes, creates the repo with one commit on main and opens it before running
 * the test body. The git helper runs git and fails the test with git's output on a nonzero exit.
 * Tests cover status, diff, commit and log filters, and branches. They push, fetch and pull
 * against a bare remote that a second clone also pushes to, and carry a merge conflict through to
 * its commit. They also cover diff checks, message drafts, and the errors for a push with no
 * remote and an unknown branch.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class VcsRoutesTest {
    @TempDir lateinit var dataDir: Path
    /**
     * Holds repo, the bare remote and the second clone side by side.
     */
    @TempDir lateinit var dir: Path
    private val repo get() = dir.resolve("repo")

    private fun git(at: Path, vararg args: String): String {
        // -C runs git in the given directory; stderr is merged so that check's message carries
        // git's errors.
        val proc = ProcessBuilder(listOf("git", "-C", at.toString()) + args).redirectErrorStream(true).start()
        val out = proc.inputStream.bufferedReader().readText()
        // The output is read to its end before waitFor, so a full pipe cannot stall the process.
        check(proc.waitFor() == 0) { out }
        return out
    }

    /** A repository on main with a.txt committed, its author set in the repository's own config. */
    private fun repository(at: Path) {
        Files.createDirectories(at)
        // -b main keeps the branch name independent of the machine's default branch setting.
        git(at, "init", "-q", "-b", "main")
        // An identity in the repository's own config lets commits succeed without any global git
        // config.
        git(at, "config", "user.name", "Ann")
        git(at, "config", "user.email", "ann@x.org")
        write(at, "a.txt", "1\n2\n3\n")
        git(at, "add", "-A")
        git(at, "commit", "-q", "-m", "first")
    }

    private fun write(at: Path, name: String, text: String) = Files.writeString(at.resolve(name), text)

    /**
     * GET without a body, POST with one; routes that need a POST with no fields get an empty map.
     */
    private suspend fun ApplicationTestBuilder.api(path: String, body: Any? = null): Pair<Int, JsonNode> {
        val response = if (body == null) client.get(path) else client.post(path) { setBody(Json.write(body)) }
        return response.status.value to Json.mapper.readTree(response.bodyAsText())
    }

    private fun JsonNode.texts(field: String) = (0 until size()).map { get(it)[field].asText() }

    /**
     * Each test body runs with the repo already created and opened.
     */
    private fun vcs(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        installRoutes(appServer(dataDir))
        repository(repo)
        assertEquals(200, api("/api/open", mapOf("path" to repo.toString())).first)
        block()
    }

    @Test
    fun `an edit is diffed and committed, the log filters, branches switch, and a bare remote is pushed, fetched and pulled`() = vcs {
        write(repo, "a.txt", "1\n2\n3\n4\n")
        val changed = api("/api/vcs/status").second["files"][0]
        assertEquals(listOf("a.txt", "M"), listOf(changed["path"].asText(), changed["worktree"].asText()))
        assertTrue("+4" in api("/api/vcs/diff?path=a.txt").second["text"].asText())
        // Only a.txt is committed, so afterwards status lists no files.
        val sha = api("/api/vcs/commit", mapOf("message" to "Add line four", "paths" to listOf("a.txt"))).second["sha"].asText()
        assertEquals(0, api("/api/vcs/status").second["files"].size())

        // The text filter ignores case unless asked; a regex must be asked for.
        assertEquals(sha, api("/api/vcs/log?text=LINE").second["commits"][0]["sha"].asText())
        assertEquals(0, api("/api/vcs/log?text=LINE&case=true").second["commits"].size())
        assertEquals(0, api("/api/vcs/log?text=f.r").second["commits"].size())
        // "f.r" matches no subject as plain text, but as a regex it matches "first".
        assertEquals("first", api("/api/vcs/log?text=f.r&regex=true").second["commits"][0]["subject"].asText())
        // offset=1 skips the newest commit, leaving only the first.
        assertEquals(listOf("first"), api("/api/vcs/log?offset=1").second["commits"].texts("subject"))

        api("/api/vcs/branch", mapOf("name" to "side"))
        assertEquals(listOf("main", "side"), api("/api/vcs/branches").second["branches"].texts("name"))
        assertEquals("side", api("/api/vcs/switch", mapOf("name" to "side")).second["branch"].asText())
        assertEquals("main", api("/api/vcs/checkout", mapOf("name" to "main")).second["current"].asText())

        val bare = dir.resolve("remote.git")
        git(dir, "init", "-q", "--bare", bare.toString())
        api("/api/vcs/remote", mapOf("name" to "origin", "url" to bare.toString()))
        // The bare remote is empty, so both commits are outgoing, newest first.
        assertEquals(listOf("Add line four", "first"), api("/api/vcs/outgoing").second["commits"].texts("subject"))
        // A push with an empty body sets origin/main as upstream, and the bare main then points at
        // the new commit.
        assertEquals("origin/main", api("/api/vcs/push", mapOf<String, Any>()).second["status"]["upstream"].asText())
        assertEquals(sha, git(bare, "rev-parse", "main").trim())

        // Someone else pushes a commit on main and a new branch.
        val other = dir.resolve("other")
        git(dir, "clone", "-q", "-b", "main", bare.toString(), other.toString())
        write(other, "b.txt", "b\n")
        git(other, "add", "-A")
        // The clone's commit passes its identity with -c, since it has no identity in its config.
        git(other, "-c", "user.name=Bob", "-c", "user.email=bob@x.org", "commit", "-q", "-m", "Add b")
        // Pushes main, and the same commit as a new branch named feature.
        git(other, "push", "-q", "origin", "main", "main:feature")
        // After the fetch the repo is one commit behind origin/main.
        assertEquals(1, api("/api/vcs/fetch", mapOf<String, Any>()).second["status"]["behind"].asInt())
        api("/api/vcs/pull", mapOf("how" to "merge"))
        assertEquals("b\n", Files.readString(repo.resolve("b.txt")))
        // A branch known only on the remote is fetched and checked out as a local tracking branch.
        assertEquals("feature", api("/api/vcs/switch", mapOf("name" to "feature")).second["branch"].asText())
        // The switched-to branch tracks origin/feature.
        assertEquals("origin/feature", api("/api/vcs/status").second["upstream"].asText())

        // Both sides change line 2: the failed pull's message carries git's CONFLICT lines (stdout).
        write(other, "a.txt", "1\nz\n3\n4\n")
        git(other, "-c", "user.name=Bob", "-c", "user.email=bob@x.org", "commit", "-q", "-am", "z")
        git(other, "push", "-q", "origin", "main:feature")
        write(repo, "a.txt", "1\nw\n3\n4\n")
        git(repo, "commit", "-q", "-am", "w")
        val (code, failed) = api("/api/vcs/pull", mapOf("how" to "merge"))
        assertEquals(409, code)
        assertTrue("CONFLICT (content): Merge conflict in a.txt" in failed["message"].asText(), failed.toString())
    }

    @Test
    fun `a merge conflict is listed, proposed, resolved and concluded, and a commit message is drafted`() = vcs {
        git(repo, "checkout", "-q", "-b", "side")
        write(repo, "a.txt", "1\nx\n3\n")
        git(repo, "commit", "-q", "-am", "x")
        git(repo, "checkout", "-q", "main")
        write(repo, "a.txt", "1\ny\n3\n")
        git(repo, "commit", "-q", "-am", "y")
        // Run without the git helper, since a conflicting merge exits with 1 and the helper would
        // fail the test.
        assertEquals(1, ProcessBuilder("git", "-C", repo.toString(), "merge", "-q", "side").start().waitFor())

        val status = api("/api/vcs/status").second
        assertEquals("merge", status["operation"].asText())
        assertTrue(status["files"][0]["conflicted"].asBoolean())
        val conflict = api("/api/vcs/conflict?path=a.txt").second
        // The base is the original file, ours is main's y and theirs is side's x.
        assertEquals(listOf("1\n2\n3\n", "1\ny\n3\n", "1\nx\n3\n"), listOf("base", "ours", "theirs").map { conflict[it].asText() })
        // Both sides changed the same line: the proposal keeps the markers, with the AI's note.
        val proposal = api("/api/vcs/propose", mapOf("path" to "a.txt")).second
        assertEquals(false, proposal["resolved"].asBoolean())
        assertTrue("stand-in" in proposal["note"].asText().lowercase())
        // Resolving with the given text leaves no conflicted files.
        assertEquals(0, api("/api/vcs/resolve", mapOf("path" to "a.txt", "text" to "1\nxy\n3\n")).second["files"].count { it["conflicted"].asBoolean() })
        // Passes when the operation field is missing or JSON null.
        assertTrue(api("/api/vcs/continue", mapOf<String, Any>()).second["operation"]?.isNull != false)
        // The concluded merge uses git's default merge subject.
        assertEquals("Merge branch 'side'", api("/api/vcs/log?limit=1").second["commits"][0]["subject"].asText())

        // Checks are `git diff --check`: trailing whitespace is named with its line.
        write(repo, "a.txt", "1\nxy \n3\n")
        val checks = api("/api/vcs/checks", mapOf("paths" to listOf("a.txt"))).second
        assertEquals(listOf("a.txt", "2"), listOf(checks["problems"][0]["path"].asText(), checks["problems"][0]["line"].asText()))
        write(repo, "c.txt", "c\n")
        // With an empty paths list, the draft covers both the modified a.txt and the untracked
        // c.txt.
        val message = api("/api/vcs/message", mapOf("paths" to emptyList<String>())).second
        assertEquals("Update a.txt; Add c.txt", message["message"].asText().lines().first())
        assertTrue("stand-in" in message["note"].asText().lowercase())
    }

    @Test
    fun `push with no remote answers git's message and fails its work, and an unknown branch is not switched to`() = vcs {
        // The fresh repo has no remote, so git refuses the push and the route answers 409.
        val (status, body) = api("/api/vcs/push", mapOf<String, Any>())
        assertEquals(409, status)
        assertTrue("No configured push destination" in body["message"].asText(), body.toString())
        // The push is also kept as a notification of kind push, failed, whose body is git's
        // message.
        val work = api("/api/notifications").second["notifications"].first { it["kind"].asText() == "push" }
        assertEquals("failed", work["state"].asText())
        assertEquals(body["message"].asText(), work["body"].asText())

        val missing = api("/api/vcs/switch", mapOf("name" to "nowhere"))
        // An unknown branch answers 404 with the NO_BRANCH code.
        assertEquals(404 to "NO_BRANCH", missing.first to missing.second["code"].asText())
    }
}
