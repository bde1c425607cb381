package com.altatix.cli.controller.review

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.websocket.CloseReason
import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import app.routes.BrowserSession
import app.routes.BrowserStartException
import app.routes.FolderHost
import app.routes.HttpException
import app.routes.LiveCommandRouter
import app.routes.SignInController
import app.routes.UrlPolicy
import app.routes.receiveJson
import app.routes.webSocketRoute
import app.routes.respondJson

/**
 * Routes for the sign-in requests raised while finding bugs.
 *
 *  - `GET /api/find-bugs/sign-ins` lists the sign-in requests;
 *  - `POST /api/find-bugs/sign-ins/ask` adds a sign-in request;
 *  - `POST /api/find-bugs/sign-ins/keep` keeps a sign-in by name;
 *  - `POST /api/find-bugs/sign-ins/decline` answers a sign-in request by id;
 *  - `WS /api/find-bugs/sign-ins/screen` shows a live screen to sign in through.
 */
class FindBugsSignInController(
  private val signIns: SignInController,
  private val makeBrowser: () -> BrowserSession,
  private val workspace: () -> Path?
) {

  fun registerRoutes(route: Route) {
    route.get("/api/find-bugs/sign-ins") {
      call.respondJson(mapOf("requests" to signIns.requests()))
    }

    route.post("/api/find-bugs/sign-ins/ask") {
      val request = call.receiveJson(AskRequest::class.java)
      val folder = resolveWorkspace(request.root)
      call.respondJson(signIns.add(folder, request.name, request.url))
    }

    route.post("/api/find-bugs/sign-ins/keep") {
      // With no folder open, this answers 409 before the body is read.
      val folder = resolveWorkspace()
      val request = call.receiveJson(NameRequest::class.java)
      call.respondJson(signIns.keep(folder, request.name))
    }

    route.post("/api/find-bugs/sign-ins/decline") {
      val request = call.receiveJson(IdRequest::class.java)
      call.respondJson(mapOf("answered" to signIns.answer(request.id)))
    }

    route.webSocketRoute("/api/find-bugs/sign-ins/screen", LiveCommandRouter.outboxPolicy) {
      val query = call.request.queryParameters
      val name = query["name"].orEmpty()
      val url = query["url"].orEmpty()
      val folder = workspace()

      // The URL is checked before a browser is made, so an early close has nothing to release.
      if (folder == null || !UrlPolicy.isSafeUrl(url)) {
        close(
          CloseReason.Codes.CANNOT_ACCEPT,
          if (folder == null) "Open a folder to sign in to its app." else "A sign-in opens the app on this machine only."
        )
        return@webSocketRoute
      }

      val browser = makeBrowser()
      val host = Host(browser)

      try {
        signIns.start(folder, name, url, host)

        val viewport = LiveCommandRouter.viewport(
          query["width"],
          query["height"]
        )
        // A missing or unreadable scale means 1.0, and any other value is held to 1.0–2.0, so "3"
        // gives 2.0 and "0.5" gives 1.0.
        val scale = (query["scale"]?.toDoubleOrNull() ?: 1.0).coerceIn(1.0, 2.0)
        browser.open(url, viewport, scale)
      } catch (e: HttpException) {
        browser.close()
        close(CloseReason.Codes.CANNOT_ACCEPT, "That is not a name a sign-in can have.")
        return@webSocketRoute
      } catch (e: BrowserStartException) {
        // Finishing the sign-in keeps it from staying registered when the browser cannot start.
        signIns.finish(folder, name, host)
        browser.close()
        close(CloseReason.Codes.CANNOT_ACCEPT, "Google Chrome could not start on this machine.")
        return@webSocketRoute
      }

      try {
        with(LiveCommandRouter) { runSession(browser, UrlPolicy::isSafeUrl) }
      } finally {
        // However the screen ends, finish the sign-in and release the browser.
        signIns.finish(folder, name, host)
        // A failure while waiting must not keep the browser from being closed.
        runCatching { browser.awaitClosed() }
        browser.close()
      }
    }
  }

  /** The folder a sign-in belongs to: the one open in the app, and no other. */
  private suspend fun resolveWorkspace(root: String? = null): Path {
    val folder = workspace() ?: throw HttpException(
      409,
      "Open a folder to find bugs in it."
    )
    // Without a root, the open folder is used as it is.
    if (root == null) return folder

    // Flatten symlinks on both sides so two paths naming the same folder match.
    val same = runInterruptible(Dispatchers.IO) {
      try {
        Path.of(root).toRealPath() == folder.toRealPath()
      } catch (e: IOException) {
        false
      }
    }
    if (!same) throw HttpException(409, "Another folder is open in the app.")
    return folder
  }

  /** Bridges the browser to the folder's sign-ins. */
  private class Host(private val browser: BrowserSession) : FolderHost {
    override suspend fun listNames(): List<String> = browser.names()
    override suspend fun open(path: Path) {
      browser.saveTo(path)
    }
  }

  /**
   * Defaults leave an absent name or url empty and an absent root null.
   */
  private data class AskRequest(val root: String? = null, val name: String = "", val url: String = "")
  private data class NameRequest(val name: String = "")
  private data class IdRequest(val id: String = "")
}
