/*
 * Checks the dashboard cards against a small git history built for every test: two authors, three
 * commits over three files, and a second branch. dashboard() installs the routes, builds that
 * history and opens the repository before running a test's block, so every card reads the same
 * commits. The expected counts follow from the file texts in history(), traced beside the
 * assertions.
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
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class DashboardRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var repo: Path

    /**
     * Runs git in the repository as the given author, setting author and committer identity
     * through the environment so no global config is needed; output is read before waitFor and
     * shown if git exits non-zero.
     */
    private fun git(vararg args: String, author: String = "Ann") {
        val p = ProcessBuilder(listOf("git", "-C", repo.toString()) + args).redirectErrorStream(true)
        p.environment() += mapOf("GIT_AUTHOR_NAME" to author, "GIT_AUTHOR_EMAIL" to "$author@x.org", "GIT_COMMITTER_NAME" to author, "GIT_COMMITTER_EMAIL" to "$author@x.org")
        val proc = p.start()
        val out = proc.inputStream.bufferedReader().readText()
        check(proc.waitFor() == 0) { out }
    }

    /** Writes [files] and commits them as [author]. */
    private fun commit(author: String, subject: String, vararg files: Pair<String, String>) {
        files.forEach { (f, text) -> Files.createDirectories(repo.resolve(f).parent); Files.writeString(repo.resolve(f), text) }
        // add -A stages every change in the tree, including new folders.
        git("add", "-A", author = author)
        git("commit", "-q", "-m", subject, author = author)
    }

    /**
     * Answers the status and the parsed body together, so refusal tests read first and the card
     * tests read second.
     */
    private suspend fun ApplicationTestBuilder.get(path: String): Pair<Int, JsonNode> =
        client.get(path).let { it.status.value to Json.mapper.readTree(it.bodyAsText()) }

    private fun JsonNode.items(): List<JsonNode> = (0 until size()).map { get(it) }

    /** Ann writes a.txt (3 lines), then changes a line of it and adds b.txt; Bob appends to a.txt with a test. */
    private fun history() {
        // The branch is named main here, so the current-branch card does not depend on git's
        // default name.
        git("init", "-q", "-b", "main")
        commit("Ann", "feat: a", "src/a.txt" to "1\n2\n3\n")
        commit("Ann", "fix: a", "src/a.txt" to "1\n2\n4\n", "src/b.txt" to "b\n")
        commit("Bob", "test: a", "test/a_test.txt" to "t\n", "src/a.txt" to "1\n2\n4\n5\n")
        // side points at the last commit, giving the branch switch a target.
        git("branch", "side")
    }

    private fun dashboard(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        installRoutes(appServer(dataDir))
        history()
        assertEquals(200, client.post("/api/open") { setBody(Json.write(mapOf("path" to repo.toString()))) }.status.value)
        block()
    }

    @Test
    fun `codebase, author and team cards count the history, notes are kept, and the branch switches`() = dashboard {
        val pulse = get("/api/dashboard/codebase/pulse").second
        // Lines added: 3 in the first commit, then 1 changed line plus b.txt's 1 in the second,
        // then the test file's 1 plus one appended line in the third, so 3 + 2 + 2 = 7; the only
        // deletion is the replaced line.
        assertEquals(listOf(3, 2, 3, 7, 1), listOf("commits", "authors", "files", "added", "deleted").map { pulse[it].asInt() })
        // a.txt: 3 commits, churn 3 + 2 + 1, two authors.
        val hot = get("/api/dashboard/codebase/hot-spots?limit=1").second
        assertEquals(listOf("src/a.txt", "3", "6", "2"), listOf("path", "commits", "churn", "authors").map { hot[0][it].asText() })
        val contributors = get("/api/dashboard/codebase/contributors").second
        assertEquals(listOf("Ann" to 2, "Bob" to 1), contributors.items().map { it["author"].asText() to it["commits"].asInt() })
        val ann = get("/api/dashboard/authors/summary?author=Ann").second
        // The first author's own commits: 3 + 1 + 1 lines added and one line deleted, over a.txt
        // and b.txt.
        assertEquals(listOf(2, 5, 1, 2), listOf("commits", "added", "deleted", "files").map { ann[it].asInt() })
        val team = get("/api/dashboard/team?person=Ann&person=Bob").second
        // One entry per person, here 2 then 1 commits, in the order of the person parameters.
        assertEquals(listOf(2, 1), team.items().map { it["commits"].asInt() })
        val insights = client.post("/api/dashboard/authors/insights?author=Bob").bodyAsText()
        assertTrue("stand-in" in insights.lowercase(), insights)

        client.post("/api/dashboard/agents/notes") { setBody("""{"text":"watch a.txt"}""") }
        assertEquals("watch a.txt", get("/api/dashboard/agents/notes").second["text"].asText())

        assertEquals("main", get("/api/dashboard/branches").second["current"].asText())
        val switched = client.put("/api/dashboard/branch") { setBody("""{"name":"side"}""") }
        // Switching answers the new current branch.
        assertEquals("side", Json.mapper.readTree(switched.bodyAsText())["current"].asText())
    }

    @Test
    fun `cards split work, ownership and coupling by the numbers`() = dashboard {
        // Each of the three commit subjects' prefixes counts once, compared as a whole map.
        assertEquals(mapOf("feature" to 1, "fix" to 1, "test" to 1), Json.mapper.convertValue(get("/api/dashboard/codebase/work-mix").second, Map::class.java))
        // Ann wrote 5 of a.txt's 6 changed lines.
        val owner = get("/api/dashboard/codebase/ownership").second.first { it["path"].asText() == "src/a.txt" }
        assertEquals("Ann" to 5.0 / 6, owner["owner"].asText() to owner["share"].asDouble())
        // a.txt went with b.txt once and with the test once.
        val pairs = get("/api/dashboard/codebase/coupling").second["pairs"]
        // a.txt changed together with b.txt in the second commit and with the test file in the
        // third, once each.
        assertEquals(setOf("src/b.txt", "test/a_test.txt"), pairs.items().map { it["b"].asText() }.toSet())
        assertEquals(listOf(1, 1), pairs.items().map { it["together"].asInt() })
    }

    @Test
    fun `unknown cards, authors and commits, bad ranges and unknown branches are refused`() = dashboard {
        assertEquals(404, get("/api/dashboard/codebase/nope").first)
        assertEquals(404, get("/api/dashboard/authors/summary?author=Zed").first)
        assertEquals(404, get("/api/dashboard/commit?sha=deadbeef").first)
        // A range value the card cannot read answers 400, as does switching to a branch that does
        // not exist.
        assertEquals(400, get("/api/dashboard/codebase/pulse?range=soon").first)
        assertEquals(400, client.put("/api/dashboard/branch") { setBody("""{"name":"gone"}""") }.status.value)
    }
}
