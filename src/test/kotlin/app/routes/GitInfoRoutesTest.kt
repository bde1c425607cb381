/*
 * Exercises the git routes against a real repository built with the git command line. gitApp
 * installs the routes and makes a two-commit history by two authors, with branch main, a side
 * branch and a tag at HEAD. It opens the repository and hands both commit shas to the test body.
 * The tests check repository info, blame by line, a file at a revision, choosing a nested
 * repository, the weekly retro, a saved workflow, stamps by scene, a brief of a commit range, and
 * the refused requests.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class GitInfoRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var repo: Path

    /**
     * Runs git with -C on the given folder and fixes both author and committer to the named
     * author, so blame and the retro see known names. Output includes stderr and is trimmed, which
     * gives a bare sha for rev-parse. A nonzero exit fails with that output.
     */
    private fun git(vararg args: String, author: String = "Ann", dir: Path = repo): String {
        val p = ProcessBuilder(listOf("git", "-C", dir.toString()) + args).redirectErrorStream(true)
        p.environment() += mapOf("GIT_AUTHOR_NAME" to author, "GIT_AUTHOR_EMAIL" to "$author@x.org", "GIT_COMMITTER_NAME" to author, "GIT_COMMITTER_EMAIL" to "$author@x.org")
        val proc = p.start()
        val out = proc.inputStream.bufferedReader().readText()
        check(proc.waitFor() == 0) { out }
        return out.trim()
    }

    /**
     * Rewrites all of a.txt each time, then stages everything and commits quietly.
     */
    private fun commit(author: String, subject: String, text: String) {
        Files.writeString(repo.resolve("a.txt"), text)
        git("add", "-A", author = author)
        git("commit", "-q", "-m", subject, author = author)
    }

    private suspend fun ApplicationTestBuilder.json(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    /**
     * Turns a JSON array into a list by index.
     */
    private fun JsonNode.items(): List<JsonNode> = (0 until size()).map { get(it) }

    /** Ann writes a.txt; Bob changes its second line. A side branch and a tag point at HEAD. */
    private fun gitApp(block: suspend ApplicationTestBuilder.(first: String, second: String) -> Unit) = testApplication {
        installRoutes(appServer(dataDir))
        // -b main makes the branch name independent of git's default.
        git("init", "-q", "-b", "main")
        commit("Ann", "feat: a", "1\n2\n3\n")
        val first = git("rev-parse", "HEAD")
        commit("Bob", "fix: two", "1\ntwo\n3\n")
        git("branch", "side")
        git("tag", "v1")
        assertEquals(200, client.post("/api/open") { setBody(Json.write(mapOf("path" to repo.toString()))) }.status.value)
        block(first, git("rev-parse", "HEAD"))
    }

    @Test
    fun `git info, blame by line, a file at a revision, and the repositories list and choice`() = gitApp { first, second ->
        val info = json("/api/git")
        // The tree is clean, and the suggested base is the first commit.
        assertEquals(listOf("main", second, "false", first), listOf("branch", "head", "dirty", "suggestedBase").map { info[it].asText() })
        // Compared as a set, because the order of refs is not fixed.
        assertEquals(setOf("main:branch", "side:branch", "v1:tag"), info["refs"].items().map { it["name"].asText() + ":" + it["kind"].asText() }.toSet())

        // Lines 1 and 3 are Ann's, line 2 is Bob's.
        val blame = json("/api/git/blame?path=a.txt")
        assertEquals(listOf(first, second, first), blame["lines"].items().map { it["sha"].asText() })
        assertEquals(mapOf(first to "Ann", second to "Bob"), blame["commits"].items().associate { it["sha"].asText() to it["author"].asText() })

        // The file at a revision is answered as raw text, not JSON.
        assertEquals("1\n2\n3\n", client.get("/api/review/file?rev=$first&path=a.txt").bodyAsText())

        // A nested repository with its own branch and no commits yet.
        git("init", "-q", "-b", "trunk", dir = Files.createDirectories(repo.resolve("lib")))
        val repos = json("/api/git/repositories")
        // Sorted, because only membership is checked. "." is the opened root.
        assertEquals(listOf(".", "lib"), repos["repositories"].items().map { it["repo"].asText() }.sorted())
        assertEquals(".", repos["current"].asText())
        val chosen = Json.mapper.readTree(client.put("/api/git/repository") { setBody("""{"repo":"lib"}""") }.bodyAsText())
        assertEquals("lib", chosen["current"].asText())
        // After the choice, the info route reports the lib repository.
        assertTrue(json("/api/git")["repository"].asText().endsWith("/lib"))
    }

    @Test
    fun `week retro through the GitHub stand-in, a workflow, stamps and the brief of a range`() = gitApp { _, second ->
        val today = LocalDate.now(ZoneOffset.UTC)
        val retro = json("/api/github/week/retro?end=$today&days=7")
        assertEquals(2, retro["totals"]["commits"].asInt())
        assertEquals(setOf("Ann", "Bob"), retro["authors"].items().map { it["author"].asText() }.toSet())
        // Pull requests are reported as unavailable.
        assertEquals(false, retro["pullRequests"]["available"].asBoolean())
        val part = Json.mapper.readTree(client.post("/api/github/week/retro?part=authors").bodyAsText())
        // part=authors answers only these four fields, in this order.
        assertEquals(listOf("start", "end", "days", "authors"), part.propertyNames().toList())

        val saved = client.post("/api/codemap/workflow") { setBody("""{"text":"build then test"}""") }
        // The body is passed as the failure message.
        assertEquals(200, saved.status.value, saved.bodyAsText())

        client.post("/api/stamps") { setBody("""{"scene":"s1","text":"checked","node":"n1"}""") }
        client.post("/api/stamps") { setBody("""{"scene":"s2","text":"other"}""") }
        // Stamps are kept per scene, so s1 returns only its own stamp.
        assertEquals(listOf("checked"), json("/api/stamps?scene=s1").items().map { it["text"].asText() })

        // HEAD~1..HEAD holds only the second commit.
        val brief = json("/api/brief/summary?base=HEAD~1&head=HEAD")
        assertEquals(listOf(second), brief["commits"].items().map { it["sha"].asText() })
        // Worked case: replacing "2" with "two" counts as one line added and one deleted in a.txt.
        assertEquals(listOf("a.txt", "1", "1"), listOf("path", "added", "deleted").map { brief["files"][0][it].asText() })
        assertTrue("stand-in" in brief["note"].asText(), brief["note"].asText())
    }

    @Test
    fun `a file missing at a revision, an unknown repository and a bad retro date are refused`() = gitApp { first, _ ->
        assertEquals(404, client.get("/api/review/file?rev=$first&path=b.txt").status.value)
        // A repository name that was never found answers 404.
        assertEquals(404, client.put("/api/git/repository") { setBody("""{"repo":"nope"}""") }.status.value)
        // An end that is not a date is refused with 400.
        assertEquals(400, client.get("/api/github/week/retro?end=yesterday").status.value)
    }
}
