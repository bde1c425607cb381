package app.routes

import com.altatix.client.observability.KubeTraceBackend
import com.altatix.client.observability.KubeTracingDiagnosis
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Answers trace backend questions for the observability discovery dialog.
 *
 * Listing and diagnosis delegate to [KubeApi]; opening a route starts a port-forward through it and fetches from the
 * trace backend over the loopback tunnel.
 *
 * @param api the discovery access layer
 */
class KubeTraceClient(private val api: KubeApi) : TraceBackendApi {

    /**
     * Redirects are never followed, so a 3xx answer from the backend fails the 2xx check in fetch
     * instead of leaving the loopback tunnel.
     */
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    override suspend fun listBackends(context: String, profile: String): List<KubeTraceBackend> =
        api.traceBackends(context, profile)

    override suspend fun diagnose(
        context: String,
        profile: String,
        namespace: String,
        service: String,
        target: String,
    ): KubeTracingDiagnosis = api.diagnoseTracing(context, profile, namespace, service, target)

    override suspend fun openRoute(
        context: String,
        profile: String,
        backend: KubeTraceBackend,
    ): TraceRouteHandle {
        // Open the port-forward once now, and keep the factory so a dead forward can be reopened later.
        val sessionFactory = suspend {
            api.openPortForward(context, profile, backend.namespace, backend.service, backend.port)
        }
        // The first forward opens eagerly, so openRoute itself fails when the backend cannot be
        // reached.
        return TraceRoute(sessionFactory(), sessionFactory)
    }

    /**
     * The open route to one discovered trace backend.
     *
     * Fetches serialise on a mutex, check the live forward and open a fresh one when the kept one has died, then GET
     * the given path on the loopback tunnel.
     */
    private inner class TraceRoute(
        private var session: PortForward,
        private val sessionFactory: suspend () -> PortForward,
    ) : TraceRouteHandle {

        private val lock = Mutex()

        @Volatile
        private var closed = false

        override suspend fun fetch(path: String, accept: String): ByteArray {
            require(path.startsWith("/")) { "A path starts with /." }

            // Only the liveness check, the reopen and the port read hold the lock. The HTTP
            // request below runs outside it, so concurrent fetches can share one forward.
            val port = lock.withLock {
                check(!closed) { "The route to the trace backend is closed." }
                if (!session.isAlive()) {
                    // The dead forward is closed before it is replaced, so its resources are
                    // released and not just dropped.
                    runInterruptible(Dispatchers.IO) { session.close() }
                    session = sessionFactory()
                    // A close() while the forward reopened closed only the old one.
                    if (closed) runInterruptible(Dispatchers.IO) { session.close() }
                    check(!closed) { "The route to the trace backend is closed." }
                }
                session.localPort()
            }
            val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:$port$path"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", accept)
                .GET()
                .build()
            val response = try {
                runInterruptible(Dispatchers.IO) {
                    httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
                }
            } catch (error: IOException) {
                throw IOException(
                    "The trace backend did not answer: ${error.message ?: error::class.java.simpleName}",
                    error,
                )
            }
            if (response.statusCode() !in 200..299) {
                throw IOException(
                    "The trace backend answered ${response.statusCode()} for ${path.substringBefore('?')}.",
                )
            }
            return response.body()
        }

        override fun close() {
            // The flag is set before closing, so any fetch that reaches the check afterwards fails
            // instead of opening a new forward.
            closed = true
            session.close()
        }
    }
}
