/*
 * Registers Ktor HTTP routes that expose database connections, drivers, SSH-style tunnel helpers,
 * schema browsing, index reviews, an SQL question agent, Redis browsing and query sessions, each
 * by delegating to one injected service. A typical handler reads path or query parameters,
 * optionally receives a typed request body through ResponseWriter.receive with one of two byte
 * limits, calls a single service method and writes its result with ResponseWriter.respond. Index
 * review events and agent answers are streamed instead, through ResponseWriter.stream and
 * streamAnswer. The controller holds no state of its own beyond the services, and no endpoint
 * exists until installRoutes is called on a Route.
 */
package com.altatix.cli.controller.connect

import com.altatix.datasource.agent.IndexAdvisor
import com.altatix.datasource.agent.SqlAgent
import com.altatix.datasource.agent.SqlQuestion
import com.altatix.datasource.connection.ConnectionCheckRequest
import com.altatix.datasource.connection.ConnectionRequest
import com.altatix.datasource.connection.UnlockRequest
import com.altatix.datasource.driver.DatabaseDriver
import com.altatix.datasource.index.IndexProbe
import com.altatix.datasource.query.QueryManager
import com.altatix.datasource.query.QueryRequest
import com.altatix.datasource.redis.RedisRequest
import com.altatix.datasource.supersql.SuperSqlRequest

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put

import app.routes.ApiException
import app.routes.ConnectionManager
import app.routes.IndexMeasurer
import app.routes.RedisManager
import app.routes.ResponseWriter
import app.routes.SuperSqlService
import app.routes.emit
import app.routes.parameter
import app.routes.stream
import app.routes.streamAnswer

/// Routes for database connections, queries, index reviews, Redis and SuperSQL.
class DataSourceController(
    private val connections: ConnectionManager,
    private val queries: QueryManager,
    internal val agent: SqlAgent,
    private val indexAdvisor: IndexAdvisor,
    private val indexMeasurement: IndexMeasurer,
    private val redis: RedisManager,
    private val superSql: SuperSqlService
) {
    /**
     * Attaches every endpoint to the given Route; several paths are shared by more than one HTTP
     * method, so the method alone selects the handler, for example GET lists and POST creates on
     * the connections path.
     */
    fun installRoutes(route: Route) {
        route.get(API_ENGINES) {
            ResponseWriter.respond(call, connections.engines())
        }
        route.get(API_DRIVERS) {
            ResponseWriter.respond(call, connections.drivers())
        }
        route.post(API_DRIVER) {
            // The driver name is matched exactly against the id of each DatabaseDriver entry; when
            // nothing matches, an ApiException with status 404 and code DATABASE_NOT_FOUND is
            // thrown and installDriver is never called.
            val name = call.parameters["driver"] ?: ""
            val driver = DatabaseDriver.entries.firstOrNull { it.id == name }
                ?: throw ApiException(404, "There is no driver called $name.", "DATABASE_NOT_FOUND")
            ResponseWriter.respond(call, connections.installDriver(driver))
        }
        route.get(API_CONNECTIONS) {
            ResponseWriter.respond(call, connections.listConnections())
        }
        route.get(API_FOUND_CONNECTIONS) {
            ResponseWriter.respond(call, connections.foundConnections())
        }
        route.get(API_TUNNEL_TOOLS) {
            ResponseWriter.respond(call, connections.tunnelTools())
        }
        route.get(API_TUNNEL_HOSTS) {
            // Account and region go through ResponseWriter.parameter, while vpc is read raw and an
            // empty value is turned into null, so "?vpc=" and no vpc at all reach tunnelHosts the
            // same way.
            ResponseWriter.respond(
                call,
                connections.tunnelHosts(
                    ResponseWriter.parameter(call, "account"),
                    ResponseWriter.parameter(call, "region"),
                    call.request.queryParameters["vpc"]?.takeIf { it.isNotEmpty() }
                )
            )
        }
        route.post(API_TUNNEL_INSTALL) {
            // An absent program segment is passed on as an empty string, leaving any rejection to
            // installTunnel.
            ResponseWriter.respond(call, connections.installTunnel(call.parameters["program"] ?: ""))
        }
        route.post(API_PARSE) {
            // The body is read as the private ParseRequest with the smaller connection byte limit.
            val request = ResponseWriter.receive(call, ParseRequest::class.java, CONNECTION_BYTES)
            // A null result from parseUrl means the text was not recognised, and it becomes a 404
            // with code DATABASE_REQUEST rather than an empty reply.
            val created = connections.parseUrl(request.url)
                ?: throw ApiException(404, "That is not a connection URL this app reads: postgres://, mysql://, jdbc:… or a .db file.", "DATABASE_REQUEST")
            ResponseWriter.respond(call, created)
        }
        route.post(API_CONNECTIONS) {
            val request = ResponseWriter.receive(call, ConnectionRequest::class.java, CONNECTION_BYTES)
            ResponseWriter.respond(call, connections.addConnection(request))
        }
        // The literal "check" segment is only registered for POST, and the {id} path only for PUT
        // and DELETE, so a check request is never mistaken for a connection id.
        route.post(API_CONNECTION_CHECK) {
            val request = ResponseWriter.receive(call, ConnectionCheckRequest::class.java, CONNECTION_BYTES)
            ResponseWriter.respond(call, connections.checkConnection(request))
        }
        route.put(API_CONNECTION) {
            // The id comes from the path before the body is received, and both are handed to
            // updateConnection together.
            val id = readId(call)
            val request = ResponseWriter.receive(call, ConnectionRequest::class.java, CONNECTION_BYTES)
            ResponseWriter.respond(call, connections.updateConnection(id, request))
        }
        route.delete(API_CONNECTION) {
            // The fixed {"deleted": true} reply is only written after removeConnection returns; if
            // it throws, the exception propagates and this reply is skipped.
            connections.removeConnection(readId(call))
            ResponseWriter.respond(call, mapOf("deleted" to true))
        }
        route.post(API_CONNECTION_UNLOCK) {
            val id = readId(call)
            val request = ResponseWriter.receive(call, UnlockRequest::class.java, CONNECTION_BYTES)
            ResponseWriter.respond(call, connections.unlock(id, request))
        }
        route.post(API_CONNECTION_DISCONNECT) {
            // Same pattern as delete: disconnect runs first, then a fixed {"disconnected": true}
            // acknowledgement.
            connections.disconnect(readId(call))
            ResponseWriter.respond(call, mapOf("disconnected" to true))
        }
        route.get(API_OBJECTS) {
            ResponseWriter.respond(call, connections.listObjects(readId(call)))
        }
        // describeTable needs the connection id plus schema and name query parameters, all three
        // passed as strings.
        route.get(API_OBJECT) {
            val id = readId(call)
            val schema = ResponseWriter.parameter(call, "schema")
            val name = ResponseWriter.parameter(call, "name")
            ResponseWriter.respond(call, connections.describeTable(id, schema, name))
        }
        route.post(API_INDEX_REVIEW) {
            // Whatever startReview returns is sent back unchanged; the run parameter used by the
            // two review-events routes below is a separate path segment.
            ResponseWriter.respond(call, indexAdvisor.startReview(readId(call)))
        }
        route.post(API_INDEX_REVIEW_EVENTS) {
            val id = readId(call)
            val runId = call.parameters["run"] ?: ""
            // watchReviews is keyed by both the connection id and the run id, and its result is
            // handed to ResponseWriter.stream with 1000L; each event is emitted under its own type
            // as the event name, with the whole event as the payload.
            val findings = indexAdvisor.watchReviews(id, runId)
            ResponseWriter.stream(call, findings, 1000L) { sink, event ->
                sink.emit(event.type, event)
            }
        }
        // DELETE on the same events path stops the review for that id and run, and then always
        // replies {"stopped": true} if stopReview returns.
        route.delete(API_INDEX_REVIEW_EVENTS) {
            val id = readId(call)
            val runId = call.parameters["run"] ?: ""
            indexAdvisor.stopReview(id, runId)
            ResponseWriter.respond(call, mapOf("stopped" to true))
        }
        route.post(API_INDEX_MEASURE) {
            val id = readId(call)
            // Index probes, SQL questions, Redis commands, query requests and SuperSQL requests
            // all use the larger LARGE_BYTES limit.
            val probe = ResponseWriter.receive(call, IndexProbe::class.java, LARGE_BYTES)
            ResponseWriter.respond(call, indexMeasurement.measure(id, probe))
        }
        route.post(API_ASK) {
            val id = readId(call)
            val question = ResponseWriter.receive(call, SqlQuestion::class.java, LARGE_BYTES)
            // agent.ask is passed as a lambda, so it runs inside streamAnswer instead of before
            // the response is started.
            ResponseWriter.streamAnswer(call) { agent.ask(id, question) }
        }
        route.get(API_REDIS_KEYS) {
            val id = readId(call)
            // pattern and cursor are both read with ResponseWriter.parameter and passed straight
            // to redis.keys.
            ResponseWriter.respond(
                call,
                redis.keys(
                    id,
                    ResponseWriter.parameter(call, "pattern"),
                    ResponseWriter.parameter(call, "cursor")
                )
            )
        }
        route.get(API_REDIS_KEY) {
            val id = readId(call)
            // An empty next parameter is turned into null before it reaches redis.key.
            ResponseWriter.respond(
                call,
                redis.key(
                    id,
                    ResponseWriter.parameter(call, "name"),
                    ResponseWriter.parameter(call, "next").takeIf { it.isNotEmpty() }
                )
            )
        }
        route.post(API_REDIS_COMMAND) {
            val id = readId(call)
            val request = ResponseWriter.receive(call, RedisRequest::class.java, LARGE_BYTES)
            ResponseWriter.respond(call, redis.command(id, request))
        }
        // create is the only query route without an id; next, commit, rollback and delete below
        // act on the id in the path.
        route.post(API_QUERIES) {
            val request = ResponseWriter.receive(call, QueryRequest::class.java, LARGE_BYTES)
            ResponseWriter.respond(call, queries.create(request))
        }
        // SuperSQL requests carry no connection id in the path; everything the service needs comes
        // from the body.
        route.post(API_SUPERSQL) {
            val request = ResponseWriter.receive(call, SuperSqlRequest::class.java, LARGE_BYTES)
            ResponseWriter.respond(call, superSql.execute(request))
        }
        route.post(API_QUERY_NEXT) {
            ResponseWriter.respond(call, queries.next(readId(call)))
        }
        route.post(API_QUERY_COMMIT) {
            ResponseWriter.respond(call, queries.commit(readId(call)))
        }
        route.post(API_QUERY_ROLLBACK) {
            ResponseWriter.respond(call, queries.rollback(readId(call)))
        }
        route.delete(API_QUERY) {
            // close runs before the fixed {"closed": true} reply is written.
            queries.close(readId(call))
            ResponseWriter.respond(call, mapOf("closed" to true))
        }
    }

    /**
     * Returns an empty string when the route has no id parameter, so services receive "" rather
     * than null.
     */
    private fun readId(call: ApplicationCall): String = call.parameters["id"] ?: ""

    /**
     * Path templates use Ktor's {name} segments, which readId and call.parameters read back by the
     * same names.
     */
    private companion object {
        private const val API_ENGINES = "/api/database/engines"
        private const val API_DRIVERS = "/api/database/drivers"
        private const val API_DRIVER = "/api/database/drivers/{driver}/install"
        private const val API_CONNECTIONS = "/api/database/connections"
        private const val API_FOUND_CONNECTIONS = "/api/database/found"
        private const val API_TUNNEL_TOOLS = "/api/database/tunnel/tools"
        private const val API_TUNNEL_HOSTS = "/api/database/tunnel/hosts"
        private const val API_TUNNEL_INSTALL = "/api/database/tunnel/install/{program}"
        private const val API_PARSE = "/api/database/parse"
        private const val API_CONNECTION_CHECK = "/api/database/connections/check"
        private const val API_CONNECTION = "/api/database/connections/{id}"
        private const val API_CONNECTION_UNLOCK = "/api/database/connections/{id}/unlock"
        private const val API_CONNECTION_DISCONNECT = "/api/database/connections/{id}/disconnect"
        private const val API_OBJECTS = "/api/database/connections/{id}/objects"
        private const val API_OBJECT = "/api/database/connections/{id}/table"
        private const val API_INDEX_REVIEW = "/api/database/connections/{id}/indexes/review"
        private const val API_INDEX_REVIEW_EVENTS = "/api/database/connections/{id}/indexes/reviews/{run}"
        private const val API_INDEX_MEASURE = "/api/database/connections/{id}/indexes/measure"
        private const val API_ASK = "/api/database/connections/{id}/ask"
        private const val API_REDIS_KEYS = "/api/database/connections/{id}/redis/keys"
        private const val API_REDIS_KEY = "/api/database/connections/{id}/redis/key"
        private const val API_REDIS_COMMAND = "/api/database/connections/{id}/redis/command"
        private const val API_QUERIES = "/api/database/queries"
        private const val API_SUPERSQL = "/api/database/supersql"
        private const val API_QUERY_NEXT = "/api/database/queries/{id}/next"
        private const val API_QUERY_COMMIT = "/api/database/queries/{id}/commit"
        private const val API_QUERY_ROLLBACK = "/api/database/queries/{id}/rollback"
        private const val API_QUERY = "/api/database/queries/{id}"

        /**
         * CONNECTION_BYTES applies to parse, connection create, check, update and unlock bodies.
         */
        private const val CONNECTION_BYTES = 16_000
        private const val LARGE_BYTES = 1_000_000
    }

    /**
     * The url default lets parseUrl be called with an empty string rather than null when the body
     * carries no url.
     */
    private data class ParseRequest(val url: String = "")
}
