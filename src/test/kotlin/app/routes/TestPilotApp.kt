/*
 * Serves a small shop site on a free loopback port from the JDK's built-in HttpServer, which
 * starts in init and stops in close, so origin is only reachable between the two. One handler
 * takes every path and tries its cases in order. The OpenAPI document and /api/ paths are answered
 * before any cookie check. A correct post to /login sets the session cookie, and every other page
 * except / shows the sign-in form until that cookie is sent. The signed-in home page stores TOKEN
 * in localStorage, and the API answers only a Bearer header that carries that token.
 */
package app.routes

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * The small web app the test pilot tests: a sign-in form (ada / secret), pages behind it, and a
 * JSON API with its OpenAPI document. It runs on a free loopback port until [close].
 */
class TestPilotApp : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // A request counts as signed in when any Cookie header contains session=s-42 as a
            // substring.
            val signedIn = exchange.requestHeaders["Cookie"].orEmpty().any { "session=$SESSION" in it }
            when {
                // The document and API branches come before the cookie check, so they never show
                // the sign-in form; the API makes its own token check.
                path == "/openapi.json" -> send(exchange, 200, "application/json", OPENAPI)
                path.startsWith("/api/") -> api(exchange, path)
                path == "/login" && exchange.requestMethod == "POST" -> {
                    // Splits the url-encoded body on & and =, decoding only the values. A field
                    // without = keeps its whole text as both key and value, because
                    // substringBefore and substringAfter return the whole string when = is
                    // missing.
                    val form = String(exchange.requestBody.readAllBytes()).split("&").associate {
                        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
                    }
                    if (form["username"] == "ada" && form["password"] == "secret") {
                        // The 303 carries the cookie and Location /, so a browser follows it to
                        // the signed-in home page.
                        exchange.responseHeaders.add("Set-Cookie", "session=$SESSION; Path=/")
                        exchange.responseHeaders.add("Location", "/")
                        send(exchange, 303, "text/html", "")
                    } else {
                        send(exchange, 401, "text/html", page("Sign in", "<p>Wrong name or password.</p>$FORM"))
                    }
                }
                path == "/login" -> send(exchange, 200, "text/html", page("Sign in", FORM))
                // Any page other than / and /login falls back to the form with status 200 when the
                // visitor is not signed in, so a flow sees the form rather than an error.
                !signedIn && path != "/" -> send(exchange, 200, "text/html", page("Sign in", FORM))
                path == "/" && !signedIn -> send(exchange, 200, "text/html", page("Shop", "<a href=\"/login\">Sign in</a> <a href=\"/about\">About</a>"))
                path == "/" -> send(
                    exchange, 200, "text/html",
                    page("Shop", "<p>Welcome, ada</p><a href=\"/items\">Items</a><script>localStorage.setItem('token', '$TOKEN')</script>"),
                )
                path == "/items" -> send(exchange, 200, "text/html", page("Items", "<a href=\"/items/1\">Tea</a> <a href=\"/\">Home</a>"))
                path == "/items/1" -> send(exchange, 200, "text/html", page("Tea", "<p>Green tea, 3 euros</p><button>Add to cart</button>"))
                else -> send(exchange, 404, "text/html", page("Not found", "<p>No such page</p>"))
            }
        }
        server.start()
    }

    private fun api(exchange: HttpExchange, path: String) {
        // Only the exact header Bearer t-123 passes, and anything else, including no header, gets
        // 401.
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $TOKEN") {
            return send(exchange, 401, "application/json", """{"error":"sign in"}""")
        }
        // Any path not listed here, such as /api/broken from the document, answers 500.
        when (path) {
            "/api/items" -> send(exchange, 200, "application/json", """[{"id":1,"name":"Tea"}]""")
            "/api/items/1" -> send(exchange, 200, "application/json", """{"id":1,"name":"Tea"}""")
            else -> send(exchange, 500, "application/json", """{"error":"broken"}""")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        // sendResponseHeaders takes -1 for no body, since 0 would mean chunked transfer. Otherwise
        // it takes the byte length, which differs from the character count for text that is not
        // ASCII.
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        // Closing the body stream finishes the exchange.
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun page(title: String, body: String) = "<html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>"

    /**
     * stop(0) returns without waiting for open exchanges to finish.
     */
    override fun close() = server.stop(0)

    companion object {
        // SESSION and TOKEN are public so tests can compare them with what sign-in and token
        // capture return.
        const val SESSION = "s-42"
        const val TOKEN = "t-123"
        private const val FORM = "<form method=\"post\" action=\"/login\"><input name=\"username\" placeholder=\"Name\">" +
            "<input name=\"password\" type=\"password\" placeholder=\"Password\"><button type=\"submit\">Sign in</button></form>"
        // Lists three GET operations, among them /api/broken, which the API answers with 500.
        private val OPENAPI = """
            {"openapi":"3.0.3","info":{"title":"Shop","version":"1"},"paths":{
              "/api/items":{"get":{"summary":"List items","responses":{"200":{"description":"items"}}}},
              "/api/items/{id}":{"get":{"summary":"One item","parameters":[{"name":"id","in":"path","required":true,"schema":{"type":"integer","example":1}}],"responses":{"200":{"description":"item"}}}},
              "/api/broken":{"get":{"summary":"Broken","responses":{"200":{"description":"never"}}}}}}
        """.trimIndent()
    }
}
