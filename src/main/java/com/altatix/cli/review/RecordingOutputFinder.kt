package com.altatix.cli.review

import com.altatix.bugreview.test.ios.IosRecordingHandle
import java.nio.file.Files
import java.nio.file.Path

/**
 * Returns the local mp4 path if it exists with non-zero
 * size, else null.
 */
private class RecordingOutputFinder(private val handle: IosRecordingHandle) {
    suspend operator fun invoke(): Path? {
        val out = handle.outputMp4
        // The regular-file check runs first so size is never read on a missing path, which would
        // throw.
        return if (Files.isRegularFile(out) && Files.size(out) > 0) out else null
    }
}
