/*
 * Defines the exceptions that routes throw to answer with an error. ApiException carries an HTTP
 * status and a wire code, and each area has a subclass that passes through either a status or a
 * code. Subclasses built from a status and message keep the default code "ERROR", while those
 * built from a code default to status 400. HttpException stands apart with a nullable code, and a
 * few subclasses add a subject, details or a hint.
 */
package app.routes

/**
 * A failure a route answers with an [com.altatix.client.response.ErrorResponse]: its HTTP [status]
 * and the wire [code]. Each area has its own subclass so StatusPages keeps that area's code.
 */
open class ApiException(val status: Int, message: String?, val code: String = "ERROR") : RuntimeException(message) {
    /**
     * Same fields in another order, told apart by the first argument's type:
     * ApiException("BAD_INPUT", "x") gets status 400 and code "BAD_INPUT", while ApiException(404,
     * "x") gets code "ERROR".
     */
    constructor(code: String, message: String?, status: Int = 400) : this(status, message, code)

    fun statusCode(): Int = status

    fun code(): String = code
}

/** Answered with [code] when there is one, else with the bare message text. */
class HttpException(val status: Int, message: String?, private val code: String? = null) : RuntimeException(message) {
    /**
     * Not an ApiException, so a catch block or handler for ApiException does not take it.
     */
    fun statusCode(): Int = status

    fun code(): String? = code
}

/**
 * These area subclasses pass only a status and message, so their code is always "ERROR".
 */
class StampException(status: Int, message: String?) : ApiException(status, message)
class DirectorException(status: Int, message: String?) : ApiException(status, message)
class ProfilerException(status: Int, message: String?) : ApiException(status, message)
class DebuggerException(status: Int, message: String?) : ApiException(status, message)
class FormattingException(status: Int, message: String?) : ApiException(status, message)
class LinterException(status: Int, message: String?) : ApiException(status, message)
class ToolchainException(status: Int, message: String?) : ApiException(status, message)
class ReviewException(status: Int, message: String?) : ApiException(status, message)
class ApiDocException(status: Int, message: String?) : ApiException(status, message)
class IdeSettingsException(status: Int, message: String?) : ApiException(status, message)
/**
 * Built from a code, so its status is always 400.
 */
class AgentException(code: String, message: String?) : ApiException(code, message)
class CompletionException(status: Int, message: String?) : ApiException(status, message)
class WarningsException(status: Int, message: String?) : ApiException(status, message)
class FindBugsException(status: Int, message: String?) : ApiException(status, message)
class ObservabilityException(status: Int, message: String?) : ApiException(status, message)
class TracerException(status: Int, message: String?) : ApiException(status, message)
class LivewireException(status: Int, message: String?) : ApiException(status, message)
class SpeechException(status: Int, message: String?) : ApiException(status, message)
class TerminalException(status: Int, message: String?) : ApiException(status, message)
class NotebookException(status: Int, message: String?) : ApiException(status, message)
class SecretException(status: Int, message: String?) : ApiException(status, message)
class StressException(status: Int, message: String?) : ApiException(status, message)
class UnitTestException(status: Int, message: String?) : ApiException(status, message)
class RunException(status: Int, message: String?) : ApiException(status, message)
class InternalFailure(status: Int, message: String?) : ApiException(status, message)
class ParseFailure(status: Int, message: String?) : ApiException(status, message)
class StatusException(status: Int, message: String?) : ApiException(status, message)
/**
 * JsonFileStore and the analytics repositories throw this for unknown ids (404) and for a missing
 * title or SQL (400).
 */
class HttpStatusException(status: Int, message: String?) : ApiException(status, message)
class CloudException(status: Int, message: String?) : ApiException(status, message)
class DockerException(status: Int, message: String?) : ApiException(status, message)
class NavigationException(status: Int, message: String?) : ApiException(status, message)
class LibraryException(status: Int, message: String?) : ApiException(status, message)
/**
 * The message comes first here, and the status is 503 unless one is given.
 */
class FfmpegException(message: String?, status: Int = 503) : ApiException(status, message)

/** The subject, when present, is appended to the message by StatusPages. */
class RefactorException(status: Int, message: String?, private val subject: String? = null) : ApiException(status, message) {
    fun subject(): String? = subject
}

/**
 * Carries an optional subject in the same way as RefactorException; its code is "ERROR".
 */
class CodeWriteRefusedException(status: Int, message: String?, private val subject: String? = null) : ApiException(status, message) {
    fun subject(): String? = subject
}

/**
 * These six take the code first, with status 400 unless one is given; DashboardRequestException is
 * another name for ModelException.
 */
class ModelException(code: String, message: String?, status: Int = 400) : ApiException(code, message, status)
class SettingsException(code: String, message: String?, status: Int = 400) : ApiException(code, message, status)
class ErrorCodeException(code: String, message: String?, status: Int = 400) : ApiException(code, message, status)
class BuildException(code: String, message: String?, status: Int = 400) : ApiException(code, message, status)
class ApplicationException(code: String, message: String?, status: Int = 400) : ApiException(code, message, status)
class ServiceException(code: String, message: String?, status: Int = 400) : ApiException(code, message, status)

/** The one failure that also carries [details] and a [hint] to the client. */
class GeneratorException(
    code: String,
    message: String?,
    status: Int = 400,
    private val details: Any? = null,
    private val hint: String? = null,
) : ApiException(code, message, status) {
    /**
     * Returns the extra payload exactly as given, of any type, possibly null.
     */
    fun details(): Any? = details

    fun hint(): String? = hint
}
