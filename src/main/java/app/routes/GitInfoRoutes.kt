/*
 * Serves a repository's git state over HTTP: three GET routes ask the GitFileStore for a summary,
 * the blame of one path, or a file's text at a revision. Two private mappers turn the returned
 * GitInfo and GitLineBlame into client response types before they are sent.
 */
package app.routes

import com.altatix.client.response.BlameCommitResponse
import com.altatix.client.response.GitBlameResponse
import com.altatix.client.response.GitInfoResponse
import com.altatix.client.response.GitRefResponse
import com.altatix.git.GitInfo
import com.altatix.git.blame.GitLineBlame
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

class GitInfoRoutes(
    private val service: GitFileStore,
) {
    fun registerRoutes(route: Route) {
        route.get("/api/git") {
            call.respond(service.info().toInfoResponse())
        }

        route.get("/api/git/blame") {
            val path = call.queryParam("path")
            call.respond(service.blame(path).toBlameResponse())
        }

        route.get("/api/review/file") {
            val rev = call.queryParam("rev")
            val path = call.queryParam("path")
            // A null from fileContent becomes a 404 rather than an empty body; found text is sent
            // as UTF-8 bytes with a matching content type.
            val content = service.fileContent(rev, path)
                ?: throw HttpStatusException(404, "That file is not there at that revision, or is not text")
            call.respondBytes(200, "text/plain; charset=utf-8", content.toByteArray(Charsets.UTF_8))
        }
    }

    private fun GitInfo.toInfoResponse(): GitInfoResponse {
        return GitInfoResponse(
            repository,
            branch,
            head,
            dirty,
            suggestedBase,
            suggestedHead,
            suggestion,
            refs.map { GitRefResponse(it.name, it.kind, it.sha, it.subject, it.time) },
        )
    }

    /**
     * Blame lines pass through unchanged, while each commit is cut down to sha, author, time and
     * subject.
     */
    private fun GitLineBlame.toBlameResponse(): GitBlameResponse {
        return GitBlameResponse(
            commits = commits.map { BlameCommitResponse(it.sha, it.author, it.time, it.subject) },
            lines = lines,
        )
    }
}
