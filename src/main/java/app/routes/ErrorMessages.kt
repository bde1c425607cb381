package app.routes

/** What a failure says to the user: its own message, or [fallback] when it has none. */
object ErrorMessages {
    fun describe(error: Throwable, fallback: String): String = error.message?.takeIf { it.isNotBlank() } ?: fallback
}
