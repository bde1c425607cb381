package com.altatix.cli.controller.review

import app.routes.CliLauncher
import app.routes.HttpException
import app.send
import com.altatix.findbugs.FindBugsGuide
import io.ktor.server.routing.RoutingContext

class PageRoute(private val controller: FindBugsController) {
    suspend fun invokeTyped(context: RoutingContext) {
        // Blank or whitespace-only values count as absent, so an empty page parameter shows the
        // overview.
        val found = context.call.request.queryParameters["page"]?.trim()?.takeIf { it.isNotEmpty() }
        val agent = context.call.request.queryParameters["self"]?.trim()?.takeIf { it.isNotEmpty() }
        // Without a caller name, fall back to the controller's own command
        val cmd = agent?.let { CliLauncher.invocationFor(it) + " find-bugs" } ?: controller.rootSupplier()
        val body = try {
            if (found == null) FindBugsGuide.overview(cmd) else FindBugsGuide.page(found, cmd)
        } catch (e: IllegalArgumentException) {
            throw HttpException(400, e.message ?: "Unknown guide page: $found.")
        }
        send(context.call, 200, body)
    }
}
