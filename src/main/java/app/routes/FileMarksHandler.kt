/*
 * Finds the generate, embed and interface-site marks in one Go file of a project. Query parameters
 * are turned into a project path and a relative file, the file is read and parsed, and the
 * generated-source path and embed pattern matches are then resolved against the project. Each step
 * runs in sequence because it needs the result of the one before it, with blocking disk work on
 * Dispatchers.IO and parsing on Dispatchers.Default. runInterruptible lets cancellation of the
 * coroutine interrupt whichever blocking step is running.
 */
package app.routes

import com.altatix.client.response.GoEmbedMarkResponse
import com.altatix.client.response.GoFileMarksResponse
import com.altatix.client.response.GoGenerateMarkResponse
import com.altatix.client.response.GoInterfaceSiteResponse
import io.ktor.server.routing.RoutingContext
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Reports the generate, embed and interface-site marks found in one Go file of a project. */
class FileMarksHandler(
    private val mapper: GoDiagnosticsMapper,
) {
    suspend fun handleFileMarks(context: RoutingContext) {
        // A missing `project` becomes an empty string and goes on to resolvePath, while a missing
        // `file` is rejected below.
        val project = context.call.request.queryParameters["project"] ?: ""
        val fileParam = context.call.request.queryParameters["file"]
        // A null, empty or whitespace-only `file` fails with 400 before any path is resolved or
        // read.
        if (fileParam.isNullOrBlank()) throw HttpStatusException(400, "Query parameter `file` is required.")
        val projectPath = mapper.resolvePath(project)
        val relFile = mapper.relativeFile(projectPath, fileParam)
        // relFile is what the response reports and what the parser gets, while filePath is the
        // location that is actually read.
        val filePath = projectPath.resolve(relFile)
        val text = runInterruptible(Dispatchers.IO) {
            // readString decodes as UTF-8 and throws if the file is missing or its bytes are not
            // valid UTF-8.
            Files.readString(filePath)
        }
        val marks = runInterruptible(Dispatchers.Default) {
            GoMarksParser.parse(relFile, text)
        }
        val generatedPath = runInterruptible(Dispatchers.IO) {
            // Runs on IO because resolving the generator's source may touch the file system.
            mapper.resolveFilePathOf(projectPath, filePath, marks.generatedBy, marks.generatedSource)
        }
        val embeds = runInterruptible(Dispatchers.IO) {
            // The patterns of every embed are matched within one IO block, and each embed keeps
            // its line and its own pattern list.
            marks.embeds.map { GoEmbedMarkResponse(it.line, it.patterns, mapper.matchPatternsOf(projectPath, filePath, it.patterns)) }
        }
        ResponseWriter.respond(
            context.call,
            GoFileMarksResponse(
                file = relFile,
                generatedBy = marks.generatedBy,
                generatedSource = generatedPath,
                generates = marks.generates.map { GoGenerateMarkResponse(it.line, it.program, it.command, it.output) },
                embeds = embeds,
                interfaceSites = marks.interfaceSites.map {
                    // Interface sites are copied in parser order, field for field.
                    GoInterfaceSiteResponse(
                        it.name,
                        it.kind,
                        it.direction,
                        it.line,
                        it.character,
                        it.receiver,
                    )
                },
            ),
        )
    }
}
