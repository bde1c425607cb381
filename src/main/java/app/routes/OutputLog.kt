package app.routes

import com.altatix.client.response.RunOutputEvent
import com.altatix.client.response.RunOutputResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A run's output as one growing byte log, addressed by byte cursor from the run's first byte.
 * Only the last [keep] bytes are held: a cursor before them reads from the oldest kept byte and
 * the page says how many it missed.
 */
class OutputLog(private val keep: Int = 4 shl 20) {
    private var bytes = ByteArray(64 * 1024)
    private var length = 0
    // The cursor of bytes[0]: how much was written and dropped before it.
    private var start = 0L
    private val state = MutableStateFlow(0L to false)

    /** The cursor after the last byte, and whether the run has ended (no more will come). */
    val changes: StateFlow<Pair<Long, Boolean>> = state.asStateFlow()

    @Synchronized
    fun append(chunk: ByteArray) {
        val needed = length + chunk.size
        if (needed > bytes.size && needed <= 2 * keep) {
            bytes = bytes.copyOf(minOf(maxOf(bytes.size * 2, needed), 2 * keep))
        } else if (needed > bytes.size) {
            // Past twice the budget only the last [keep] bytes stay, so appends stay cheap.
            val drop = minOf(length, needed - keep)
            System.arraycopy(bytes, drop, bytes, 0, length - drop)
            start += drop
            length -= drop
            if (length + chunk.size > bytes.size) bytes = bytes.copyOf(length + chunk.size)
        }
        System.arraycopy(chunk, 0, bytes, length, chunk.size)
        length += chunk.size
        state.value = start + length to false
    }

    @Synchronized
    fun close() {
        state.value = start + length to true
    }

    /** A restarted run writes on after what it wrote before. */
    @Synchronized
    fun reopen() {
        state.value = start + length to false
    }

    /**
     * Up to [limit] bytes from [after] (a negative cursor reads from 0). A page cut short by the
     * limit ends after its last whole line when it has one, and never inside a UTF-8 character.
     */
    @Synchronized
    fun read(after: Long, limit: Int): RunOutputResponse {
        val cursor = after.coerceAtLeast(0)
        val from = maxOf(cursor, start)
        val missing = from - cursor
        val available = (start + length - from).coerceAtLeast(0)
        if (available == 0L) return RunOutputResponse(emptyList(), minOf(from, start + length), missing)
        val offset = (from - start).toInt()
        var count = minOf(available, limit.toLong()).toInt()
        if (count < available) {
            val newline = (count - 1 downTo 0).firstOrNull { bytes[offset + it] == '\n'.code.toByte() }
            if (newline != null) count = newline + 1
        }
        count = utf8Boundary(offset, count)
        val text = String(bytes, offset, count, Charsets.UTF_8)
        val events = Regex("[^\n]*\n|[^\n]+$").findAll(text).map { RunOutputEvent(it.value) }.toList()
        return RunOutputResponse(events, from + count, missing)
    }

    /** The last [max] bytes as text, for a prompt. */
    @Synchronized
    fun tail(max: Int): String = String(bytes, (length - max).coerceAtLeast(0), minOf(length, max), Charsets.UTF_8)

    /** [count] shortened so it ends on a character boundary (unless one character is longer than the page). */
    private fun utf8Boundary(offset: Int, count: Int): Int {
        var lead = count - 1
        // Back over continuation bytes (10xxxxxx) to the last character's first byte.
        while (lead > 0 && bytes[offset + lead].toInt() and 0xC0 == 0x80) lead--
        val first = bytes[offset + lead].toInt() and 0xFF
        val size = when {
            first < 0x80 -> 1
            first >= 0xF0 -> 4
            first >= 0xE0 -> 3
            first >= 0xC0 -> 2
            else -> 1
        }
        return if (lead + size <= count || lead == 0) count else lead
    }
}
