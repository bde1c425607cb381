/*
 * Maps version-control HTTP endpoints onto single VcsService calls. Each handler reads either
 * query parameters or a JSON body with a byte limit, then responds with the service's result.
 * registerRoutes installs all of these endpoints on the given Route, and the handlers share only
 * the injected service and tracker. Fetch, pull, push, commit-with-push, commit message and
 * conflict proposal all report through the same lifecycle. They begin a Work entry and complete it
 * on success. They cancel it on cancellation or interruption, or fail it with a formatted error.
 * In every case the exception is rethrown, so it still reaches the HTTP response.
 */
package app.routes

import com.altatix.client.request.vcs.VcsBranchRequest
import com.altatix.client.request.vcs.VcsCommitRequest
import com.altatix.client.request.vcs.VcsLogRequest
import com.altatix.client.request.vcs.VcsPathsRequest
import com.altatix.client.request.vcs.VcsProposalRequest
import com.altatix.client.request.vcs.VcsPullRequest
import com.altatix.client.request.vcs.VcsRemoteRequest
import com.altatix.client.request.vcs.VcsResolveRequest
import com.altatix.client.request.vcs.VcsUndoCommitRequest
import com.altatix.notification.Work
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.concurrent.CancellationException

/** The body as [T], refused past [maxBytes] (the routes below name the limit). */
private suspend inline fun <reified T> ApplicationCall.receive(maxBytes: Int): T = receive(T::class.java, maxBytes)

/**
 * HTTP routes for version control: status, diffs, commits, history, branches,
 * remotes, sync, conflict resolution and checks. Each handler runs one
 * [VcsService] call; fetch, pull, push, commit messages and conflict proposals
 * are tracked as work through [ProgressTracker].
 */
class VcsRoutes(
    private val vcsService: VcsService,
    private val operations: ProgressTracker,
) {
    // Each handler registered here answers with whatever its service call returns, so response
    // shapes are decided by VcsService.
    fun registerRoutes(route: Route) {
        route.get("/api/vcs/status") { call.respond(vcsService.status()) }
        route.get("/api/vcs/diff") {
            // The "path" query parameter is passed straight to the service.
            call.respond(vcsService.diff(call.parameter("path")))
        }
        route.post("/api/vcs/init") { call.respond(vcsService.init()) }
        route.post("/api/vcs/commit") {
            // Commit bodies are capped at 200,000 bytes, the same limit as the path-list
            // endpoints. The body is read before any Work begins, so an oversized or malformed
            // body never leaves a tracked entry behind.
            val request = call.receive<VcsCommitRequest>(maxBytes = 200_000)
            // With push, commit and push are tracked as one "push" operation.
            val result =
                if (request.push) {
                    // Work is begun before the try, so every exit path below must settle it
                    // exactly once.
                    val work = operations.begin(Work("push", "Commit and push"))
                    try {
                        vcsService.commit(request).also { work.complete("") }
                    } catch (expected: CancellationException) {
                        work.cancel()
                        throw expected
                    } catch (expected: InterruptedException) {
                        work.cancel()
                        throw expected
                    } catch (failure: Throwable) {
                        // The error is formatted for the tracker and then rethrown, so the caller
                        // still sees the failure.
                        work.fail(ErrorFormatter.format(failure))
                        throw failure
                    }
                } else {
                    // Without push, the commit is not tracked as work at all.
                    vcsService.commit(request)
                }
            call.respond(result)
        }
        route.post("/api/vcs/undo") {
            // No byte limit is named for this body.
            val request = call.receive<VcsUndoCommitRequest>()
            call.respond(vcsService.undoCommit(request.sha))
        }
        route.post("/api/vcs/rollback") {
            // Rollback takes a list of paths, capped at 200,000 bytes.
            val request = call.receive<VcsPathsRequest>(maxBytes = 200_000)
            call.respond(vcsService.rollback(request.paths))
        }
        route.get("/api/vcs/log") {
            // Missing or unparsable numbers fall back to defaults. For example, "?limit=abc" gives
            // limit 200 and offset 0. The regex and case flags are on only for the exact string
            // "true". Blank branch or author values become null, and a non-numeric "since" is
            // dropped. Repeated "path" parameters are all collected, for example "?path=a&path=b"
            // gives [a, b].
            val params = call.request.queryParameters
            call.respond(
                vcsService.log(
                    VcsLogRequest(
                        offset = params["offset"]?.toIntOrNull() ?: 0,
                        limit = params["limit"]?.toIntOrNull() ?: 200,
                        text = params["text"] ?: "",
                        regex = params["regex"] == "true",
                        caseSensitive = params["case"] == "true",
                        branch = params["branch"]?.ifBlank { null },
                        author = params["author"]?.ifBlank { null },
                        sinceEpochSeconds = params["since"]?.toLongOrNull(),
                        paths = params.getAll("path") ?: emptyList(),
                    ),
                ),
            )
        }
        route.get("/api/vcs/show") {
            call.respond(vcsService.show(call.parameter("sha")))
        }
        route.get("/api/vcs/branches") { call.respond(vcsService.branches()) }
        route.post("/api/vcs/checkout") {
            val request = call.receive<VcsBranchRequest>()
            call.respond(vcsService.checkout(request.name))
        }
        route.post("/api/vcs/switch") {
            val request = call.receive<VcsBranchRequest>()
            val name = request.name
            // A null from resolveBranch is turned into a 404 with code NO_BRANCH.
            val branch = name.let { vcsService.resolveBranch(it) }
                ?: throw ErrorCodeException(
                    "NO_BRANCH",
                    "$name is not a branch here, even after fetching, so nothing was " +
                        "checked out.",
                    404,
                )
            // On success the reply is a one-key object holding the resolved branch, not the name
            // as sent.
            call.respond(mapOf("branch" to branch))
        }
        route.post("/api/vcs/branch") {
            val request = call.receive<VcsBranchRequest>()
            call.respond(vcsService.createBranch(request))
        }
        route.post("/api/vcs/remote") {
            val request = call.receive<VcsRemoteRequest>()
            call.respond(vcsService.addRemote(request.name, request.url))
        }
        route.post("/api/vcs/fetch") {
            // Fetch reads no body, so tracking covers only the service call.
            val work = operations.begin(Work("fetch", "Fetch"))
            call.respond(
                try {
                    vcsService.fetch().also { work.complete("") }
                } catch (expected: CancellationException) {
                    work.cancel()
                    throw expected
                } catch (expected: InterruptedException) {
                    work.cancel()
                    throw expected
                } catch (failure: Throwable) {
                    work.fail(ErrorFormatter.format(failure))
                    throw failure
                },
            )
        }
        route.post("/api/vcs/pull") {
            val pull = call.receive<VcsPullRequest>()
            // Only the exact strings "rebase" and "merge" choose a strategy. Anything else,
            // including "Rebase" or a missing value, passes null and leaves the choice to the
            // service.
            val rebase =
                when (pull.how) {
                    "rebase" -> true
                    "merge" -> false
                    else -> null
                }
            // Work begins after the body is parsed, so a bad pull body is never tracked.
            val work = operations.begin(Work("pull", "Pull"))
            call.respond(
                try {
                    vcsService.pull(rebase).also { work.complete("") }
                } catch (expected: CancellationException) {
                    work.cancel()
                    throw expected
                } catch (expected: InterruptedException) {
                    work.cancel()
                    throw expected
                } catch (failure: Throwable) {
                    work.fail(ErrorFormatter.format(failure))
                    throw failure
                },
            )
        }
        route.post("/api/vcs/push") {
            // Push reads no body and follows the same tracking pattern as fetch.
            val work = operations.begin(Work("push", "Push"))
            call.respond(
                try {
                    vcsService.push().also { work.complete("") }
                } catch (expected: CancellationException) {
                    work.cancel()
                    throw expected
                } catch (expected: InterruptedException) {
                    work.cancel()
                    throw expected
                } catch (failure: Throwable) {
                    work.fail(ErrorFormatter.format(failure))
                    throw failure
                },
            )
        }
        route.get("/api/vcs/outgoing") { call.respond(vcsService.outgoing()) }
        route.post("/api/vcs/abort") { call.respond(vcsService.abort()) }
        route.post("/api/vcs/continue") { call.respond(vcsService.continueMerge()) }
        route.get("/api/vcs/conflict") {
            call.respond(vcsService.conflict(call.parameter("path")))
        }
        route.post("/api/vcs/resolve") {
            // Resolution bodies may be up to 4,000,000 bytes, far above the 200,000 allowed for
            // path lists, since they carry resolved content.
            call.respond(vcsService.resolve(call.receive<VcsResolveRequest>(maxBytes = 4_000_000)))
        }
        route.post("/api/vcs/checks") {
            // Checks are not tracked as work, unlike the commit-message call, which takes the same
            // request type.
            call.respond(vcsService.checks(call.receive<VcsPathsRequest>(maxBytes = 200_000).paths))
        }
        route.post("/api/vcs/message") {
            // Here the body is read inside the try. An oversized or malformed request is therefore
            // recorded as a failed "commit-message" entry before the error propagates.
            val work = operations.begin(Work("commit-message", "Commit message"))
            call.respond(
                try {
                    val request = call.receive<VcsPathsRequest>(maxBytes = 200_000)
                    vcsService.commitMessage(request.paths).also { work.complete("") }
                } catch (expected: CancellationException) {
                    work.cancel()
                    throw expected
                } catch (expected: InterruptedException) {
                    work.cancel()
                    throw expected
                } catch (failure: Throwable) {
                    work.fail(ErrorFormatter.format(failure))
                    throw failure
                },
            )
        }
        route.post("/api/vcs/propose") {
            // As with the commit message, parsing happens inside the try, so a bad proposal body
            // marks the "merge-conflict" work as failed.
            val work = operations.begin(Work("merge-conflict", "Conflict proposal"))
            call.respond(
                try {
                    val request = call.receive<VcsProposalRequest>()
                    vcsService.propose(request).also { work.complete("") }
                } catch (expected: CancellationException) {
                    work.cancel()
                    throw expected
                } catch (expected: InterruptedException) {
                    work.cancel()
                    throw expected
                } catch (failure: Throwable) {
                    work.fail(ErrorFormatter.format(failure))
                    throw failure
                },
            )
        }
    }
}
