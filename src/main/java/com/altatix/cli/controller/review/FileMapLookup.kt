package com.altatix.cli.controller.review

import java.nio.file.Path

private class FileMapLookup(
    private val savedPath: Path?,
    private val controller: FindBugsController,
) {
    suspend fun computeFileMap(): Map<Long, String> {
        // With no saved path, the mapper is never fetched and the map is empty.
        if (savedPath == null) return emptyMap()
        val mapper = controller.fileMapper()
        return mapper(savedPath)
    }
}
