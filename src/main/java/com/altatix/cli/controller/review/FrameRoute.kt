package com.altatix.cli.controller.review

import app.FrameBridge
import app.routes.HttpException
import app.sse
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.flow.flow

class FrameRoute {
    suspend fun invokeTyped(context: RoutingContext) {
        // A missing parameter becomes empty and fails the check below, so the bridge is never
        // opened with an invalid id.
        val device = context.call.request.queryParameters["device"]?.trim() ?: ""
        if (!FindBugsController.patterns.hostPattern.matches(device)) {
            throw HttpException(400, "Name a phone or simulator by its id.")
        }
        val upstream = FrameBridge.open(device, {}).frames()
        val frames = flow {
            upstream.collect { jpeg -> emit(jpeg) }
        }
        // Stream each frame as a server-sent event, with a 5 s heartbeat
        sse(context.call, frames, 5_000L) { sink, jpeg ->
            sink.send("frame", mapOf("jpeg" to jpeg))
        }
    }
}
