package app.routes

/** SKELETON: which addresses the app opens: http(s) with a host. */
object UrlFilter {
    fun validate(url: String): String = TODO()
    fun T(url: String): Boolean = TODO()
}
