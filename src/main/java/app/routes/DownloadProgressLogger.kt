/*
 * Prints download size in megabytes to stderr each time progress reaches a new tenth, keeping the
 * highest tenth in the caller-supplied counter.
 */
package app.routes

import com.altatix.mobilepilot.InstallProgress
import kotlin.jvm.internal.Ref

/** Logs download progress to stderr in ~10% increments (0,10,…,100). */
internal class DownloadProgressLogger(
    private val lastReported: Ref.LongRef,
) {
    suspend operator fun invoke(p: InstallProgress) {
        // Unknown or non-positive totals print nothing and leave the counter unchanged.
        val total = p.total ?: return
        if (total <= 0) return
        // Tenths, not percent: 350,000,000 of 1,000,000,000 bytes gives 3.
        val pct = p.done * 10 / total
        if (pct > lastReported.element) {
            lastReported.element = pct
            System.err.println(
                "Downloaded ${p.done / 1_000_000} of ${total / 1_000_000} MB",
            )
        }
    }
}
