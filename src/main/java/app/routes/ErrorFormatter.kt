package app.routes

/** The one line a user reads about a failure. */
object ErrorFormatter {
    /** [t]'s own message, or [fallback] when it has none. */
    fun format(t: Throwable, fallback: String = t.javaClass.simpleName): String =
        t.message?.takeIf { it.isNotBlank() } ?: fallback
}
