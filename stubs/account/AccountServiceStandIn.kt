// Stand-in for the account service (the outside server that signs users in and renews licenses).
// It cannot be had here, so this one refuses every request: no sign-in, renewal or report ever
// succeeds against it. Point the app at it with WTFCODE_ACCOUNT_URL=http://127.0.0.1:<port>/account
// (development launches only accept plain http on loopback).
package stubs.account

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Starts the stand-in on loopback [port] (0 for any free one); stop it with `stop(0)`. */
fun startAccountServiceStandIn(port: Int = 0): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        exchange.requestBody.readAllBytes()
        // 402: no subscription is active for anyone.
        val body = """{"error":"no_subscription","message":"This account service stand-in refuses every request."}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(402, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startAccountServiceStandIn(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Account service stand-in refusing every request on 127.0.0.1:${server.address.port}")
}
