package com.altatix.cli.controller.review

import com.altatix.findbugs.OwnSkill

import app.routes.HttpException
import app.routes.ResponseWriter

import io.ktor.server.routing.RoutingContext

import java.io.IOException
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

private class SkillRouteHandler(
    private val controller: FindBugsController,
) {
    suspend fun handle(context: RoutingContext) {
        val call = context.call
        val request = ResponseWriter.receive(call, FindBugsController.SkillCheckRequest::class.java)
        val project = controller.resolveRoot()
        // A path that does not resolve is rejected with 400 before any file is read.
        val file = controller.resolveSkillPath(project, request.path)
            ?: throw HttpException(400, "Give the path of a SKILL.md file.")
        val skill = try {
            // The blocking load runs on the IO pool, and cancelling the request interrupts it.
            runInterruptible(Dispatchers.IO) { OwnSkill.load(file) }
        } catch (problem: IllegalArgumentException) {
            // The parser's message goes to the client, with a fallback when it has none.
            throw HttpException(400, problem.message ?: "That file is not a skill.")
        } catch (_: IOException) {
            // The IO error's detail is dropped and only the path is reported.
            throw HttpException(400, "Could not read $file.")
        }
        ResponseWriter.respond(
            call,
            mapOf(
                "path" to file.toString(),
                "name" to skill.name,
                "description" to skill.description,
            ),
        )
    }
}
