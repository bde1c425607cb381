package app.routes

import com.altatix.memory.AppMemory
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.runInterruptible

/** This JVM's memory: the heap and non-heap pools and the process's resident size. */
class MemoryRepository {
    fun loadMemory(): AppMemory {
        val bean = ManagementFactory.getMemoryMXBean()
        val heap = bean.heapMemoryUsage
        // VmRSS is in kB; it counts what the JVM itself and its native libraries (Chromium's driver, pty) hold.
        val rss = runCatching {
            Files.readAllLines(Path.of("/proc/self/status")).firstOrNull { it.startsWith("VmRSS:") }
                ?.split(Regex("\\s+"))?.getOrNull(1)?.toLong()?.times(1024)
        }.getOrNull()
        return AppMemory(heap.used, heap.committed, heap.max, bean.nonHeapMemoryUsage.used, rss, System.currentTimeMillis())
    }

    /** A full collection; blocking, so it runs off the request's thread. */
    suspend fun collectGarbage() = runInterruptible(Dispatchers.IO) { System.gc() }
}

/** Polls [loader] every [tickMs] while someone watches; every watcher shares the one poll. */
class MemoryMonitor(scope: CoroutineScope, private val tickMs: Long, private val loader: () -> AppMemory) {
    private val readings = flow {
        while (true) {
            emit(loader())
            delay(tickMs)
        }
    }.shareIn(scope, SharingStarted.WhileSubscribed(), replay = 1)

    fun flow(): Flow<AppMemory> = readings

    /** A fresh reading, not the last polled one: the gc answer shows what the collection freed. */
    fun current(): AppMemory = loader()
}
