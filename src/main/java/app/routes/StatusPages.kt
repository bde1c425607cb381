/*
 * Registers Ktor StatusPages handlers that turn the app's exception types into HTTP responses,
 * mostly with an ErrorResponse body. Every handler first checks that the response is not yet
 * committed, so a failure thrown after the headers went out sends no second response. Most
 * handlers pair a fixed code string with the exception's own statusCode(). A few take the code
 * from the exception itself. AgentException gets its status from the private statusOf table, and
 * HttpException can fall back to a bare status with a text message.
 */
package app.routes

import com.altatix.client.response.ErrorResponse
import io.ktor.server.plugins.statuspages.StatusPagesConfig

/**
 * Extension on the StatusPages config, so it is meant to be called inside that plugin's install
 * block. Each exception<T> call registers one handler keyed by the exception type, and the lambda
 * receives the failing call and the thrown instance.
 */
fun StatusPagesConfig.installHandlers() {
    // isCommitted is true once status and headers have been sent. Calling respond then would try
    // to start a second response, so the guard drops the error body and leaves the partial
    // response as it is.
    exception<StampException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "STAMP", message = cause.message), cause.statusCode())
    }
    exception<DirectorException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "DIRECTOR", message = cause.message), cause.statusCode())
    }
    exception<ProfilerException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "PROFILER", message = cause.message), cause.statusCode())
    }
    exception<DebuggerException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "DEBUGGER", message = cause.message), cause.statusCode())
    }
    exception<FormattingException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "FORMATTING", message = cause.message), cause.statusCode())
    }
    exception<LinterException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "LINTER", message = cause.message), cause.statusCode())
    }
    exception<ToolchainException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "TOOLCHAIN", message = cause.message), cause.statusCode())
    }
    // The code sent to clients is REVIEW_REQUIREMENTS rather than a name derived from the
    // exception class, so clients matching on it depend on this exact string.
    exception<ReviewException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "REVIEW_REQUIREMENTS", message = cause.message), cause.statusCode())
    }
    exception<ApiDocException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "API_DOC", message = cause.message), cause.statusCode())
    }
    exception<IdeSettingsException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "IDE_SETTINGS", message = cause.message), cause.statusCode())
    }
    // Unlike the fixed-code handlers, both code and status come from the exception. statusOf maps
    // known codes to 503, 409, 404, 429 or 401 and sends any other code to 400. For example, code
    // AI_RATE_LIMITED yields 429.
    exception<AgentException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = cause.code(), message = cause.message), statusOf(cause))
    }
    exception<CompletionException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "COMPLETION", message = cause.message), cause.statusCode())
    }
    exception<RefactorException> { call, cause ->
        if (!call.response.isCommitted) {
            // The message gets the optional subject appended with its first character upper-cased
            // and a leading space. Message "Cannot rename" with subject "helper" becomes "Cannot
            // rename Helper". A null subject adds an empty string, so the message is sent
            // unchanged.
            call.respond(ErrorResponse(code = "REFACTOR", message = cause.message + (cause.subject()?.replaceFirstChar { it.uppercase() }?.let { " $it" } ?: "")), cause.statusCode())
        }
    }
    exception<CodeWriteRefusedException> { call, cause ->
        if (!call.response.isCommitted) {
            // Builds the message the same way as the refactor handler, but under its own code, so
            // clients can tell a refused write apart from other refactor failures.
            call.respond(ErrorResponse(code = "CODE_WRITE_REFUSED", message = cause.message + (cause.subject()?.replaceFirstChar { it.uppercase() }?.let { " $it" } ?: "")), cause.statusCode())
        }
    }
    // Failures of this type reach clients under the code DEMO, not a name taken from the
    // exception.
    exception<FfmpegException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "DEMO", message = cause.message), cause.statusCode())
    }
    exception<WarningsException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "WARNINGS", message = cause.message), cause.statusCode())
    }
    exception<FindBugsException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "FIND_BUGS", message = cause.message), cause.statusCode())
    }
    exception<ObservabilityException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "OBSERVABILITY", message = cause.message), cause.statusCode())
    }
    exception<TracerException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "TRACER", message = cause.message), cause.statusCode())
    }
    exception<LivewireException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "LIVEWIRE", message = cause.message), cause.statusCode())
    }
    exception<SpeechException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "SPEECH", message = cause.message), cause.statusCode())
    }
    exception<TerminalException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "TERMINAL", message = cause.message), cause.statusCode())
    }
    exception<NotebookException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "NOTEBOOK", message = cause.message), cause.statusCode())
    }
    exception<SecretException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "SECRET", message = cause.message), cause.statusCode())
    }
    exception<StressException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "STRESS", message = cause.message), cause.statusCode())
    }
    exception<UnitTestException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "UNIT_TESTS", message = cause.message), cause.statusCode())
    }
    // RunException is reported under the code TESTPILOT.
    exception<RunException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "TESTPILOT", message = cause.message), cause.statusCode())
    }
    // Model errors supply their own code string, so one exception type can carry several
    // client-visible codes.
    exception<ModelException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = cause.code(), message = cause.message), cause.statusCode())
    }
    // InternalFailure is reported as INVESTIGATION and ParseFailure, below, as SCENE. Clients see
    // these codes, not the class names.
    exception<InternalFailure> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "INVESTIGATION", message = cause.message), cause.statusCode())
    }
    exception<ParseFailure> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "SCENE", message = cause.message), cause.statusCode())
    }
    exception<SettingsException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = cause.code(), message = cause.message), cause.statusCode())
    }
    exception<StatusException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "REQUESTS", message = cause.message), cause.statusCode())
    }
    // HttpStatusException is reported under the code COMPILER, which sets it apart from the
    // generic HttpException handler at the end.
    exception<HttpStatusException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "COMPILER", message = cause.message), cause.statusCode())
    }
    exception<CloudException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "CLOUD", message = cause.message), cause.statusCode())
    }
    exception<DockerException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "DOCKER", message = cause.message), cause.statusCode())
    }
    exception<NavigationException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "NAVIGATION", message = cause.message), cause.statusCode())
    }
    // Reads code as a property, where the neighbouring handlers call a code() function. Whatever
    // value the exception holds is sent unchanged.
    exception<ApiException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = cause.code, message = cause.message), cause.statusCode())
    }
    exception<LibraryException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = "LIBRARY", message = cause.message), cause.statusCode())
    }
    // The only handler that fills ErrorResponse's details and hint fields. All the others send
    // just code and message.
    exception<GeneratorException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = cause.code(), message = cause.message, details = cause.details(), hint = cause.hint()), cause.statusCode())
    }
    // This handler and the next three all use the exception's own code() and statusCode(), so none
    // of them fixes a code string here.
    exception<ErrorCodeException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = cause.code(), message = cause.message), cause.statusCode())
    }
    exception<BuildException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = cause.code(), message = cause.message), cause.statusCode())
    }
    exception<ApplicationException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = cause.code(), message = cause.message), cause.statusCode())
    }
    exception<ServiceException> { call, cause ->
        if (!call.response.isCommitted) call.respond(ErrorResponse(code = cause.code(), message = cause.message), cause.statusCode())
    }
    // The last handler registered. Unlike the others, its response body depends on whether the
    // exception carries a code.
    exception<HttpException> { call, cause ->
        if (!call.response.isCommitted) {
            // code() can be null here, so the result is checked before choosing the response
            // shape.
            val code = cause.code()
            // With a code, the client gets the usual ErrorResponse envelope. Without one, the else
            // branch sends only the status and the message text, with no code field for clients to
            // match on.
            if (code != null) call.respond(ErrorResponse(code = code, message = cause.message), cause.statusCode())
            else call.respond(cause.statusCode(), cause.message)
        }
    }
}

// Maps an agent error code to its HTTP status; unknown codes are treated as bad requests.
private fun statusOf(cause: AgentException): Int = when (cause.code()) {
    "AI_PROVIDER_UNAVAILABLE", "AGENT_CLI_NOT_FOUND" -> 503
    "AGENT_NO_STEER", "AI_TURN_IN_PROGRESS" -> 409
    "AGENT_TURN_NOT_FOUND", "AGENT_NOT_FOUND" -> 404
    "AGENT_BUSY", "AGENT_IDLE", "AGENT_APPROVAL_GONE" -> 409
    "AI_RATE_LIMITED" -> 429
    "AGENT_REVERT_STALE" -> 409
    "AGENT_REVERT_GONE", "AI_TURN_NOT_FOUND", "WALKTHROUGH_NOT_FOUND", "AI_CONVERSATION_NOT_FOUND" -> 404
    "AI_PROVIDER_AUTH" -> 401
    "AI_OFF" -> 503
    else -> 400
}
