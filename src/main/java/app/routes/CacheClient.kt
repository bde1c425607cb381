package app.routes

import com.altatix.cache.CacheReport
import java.util.concurrent.ConcurrentHashMap

/** The caches of this server: each registers how to report itself and how to clear itself. */
class CacheClient {
    private class Registration(val report: () -> CacheReport, val clear: () -> Unit)

    private val caches = ConcurrentHashMap<String, Registration>()

    fun register(name: String, report: () -> CacheReport, clear: () -> Unit) {
        caches[name] = Registration(report, clear)
    }

    fun reports(): List<CacheReport> = caches.entries.sortedBy { it.key }.map { it.value.report() }

    /** Clears the cache named [name], or every cache when it is null; an unknown name is a 404. */
    fun clear(name: String?) {
        if (name == null) {
            caches.values.forEach { it.clear() }
        } else {
            (caches[name] ?: throw HttpException(404, "No cache is called $name.")).clear()
        }
    }
}
