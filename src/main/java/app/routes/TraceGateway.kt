/*
 * Adapts a cloud API gateway to the X-Ray connector interface. openReader asks the gateway for an
 * X-Ray client for the optional service name and wraps it in a session. Each session call converts
 * epoch-millisecond bounds to Instants, forwards them to the client and maps the results into
 * observability types. HTTP status failures from opening, summaries, fetchTraces and services are
 * rethrown as ApiException with the same status code and message. Closing the reader closes the
 * wrapped client.
 */
package app.routes

import com.altatix.client.observability.XRayService
import com.altatix.observability.xray.XRayDocument
import com.altatix.observability.xray.XRaySummaries
import java.time.Instant

internal class TraceGateway(private val gateway: CloudApi) : XRayConnector {

    override suspend fun openReader(serviceName: String?): XRayReader =
        try {
            TraceSession(gateway.xRayClient(serviceName))
        } catch (e: HttpStatusException) {
            throw ApiException(e.statusCode(), e.message)
        }

    /** Exposes an X-Ray client as a reader, turning HTTP status errors into ApiException. */
    private class TraceSession(private val client: XRayClient) : XRayReader {
        /**
         * Pagination is left to the caller, who passes the returned next token back in as
         * nextToken.
         */
        override suspend fun summaries(serviceName: String?, startMillis: Long, endMillis: Long, nextToken: String?, filter: String?): XRaySummaries =
            try {
                val response = client.listSummaries(
                    serviceName,
                    start = Instant.ofEpochMilli(startMillis),
                    end = Instant.ofEpochMilli(endMillis),
                    nextToken,
                    filter,
                )
                XRaySummaries(response.ids, response.next)
            } catch (e: HttpStatusException) {
                throw ApiException(e.statusCode(), e.message)
            }

        override suspend fun fetchTraces(serviceName: String?, ids: List<String>?): List<XRayDocument> =
            try {
                // Only the id and segments of each trace are kept.
                client.fetchTraceBatch(serviceName, ids).traces.map { XRayDocument(it.id, it.segments) }
            } catch (e: HttpStatusException) {
                throw ApiException(e.statusCode(), e.message)
            }

        override suspend fun services(serviceName: String?, startMillis: Long, endMillis: Long): List<XRayService> =
            try {
                client.listServices(
                    serviceName,
                    start = Instant.ofEpochMilli(startMillis),
                    end = Instant.ofEpochMilli(endMillis),
                )
            } catch (e: HttpStatusException) {
                throw ApiException(e.statusCode(), e.message)
            }

        override fun close() = client.close()
    }
}
