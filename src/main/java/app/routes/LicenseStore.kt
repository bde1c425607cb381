/*
 * Keeps the installed license session as a JSON file. Reads fall back to a default session on a
 * missing or unparsable file. save takes an exclusive lock on a separate lock file, optionally
 * compares the stored session, then writes a temp file and renames it into place.
 */
package app.routes

import com.altatix.cli.license.InstalledLicense
import com.altatix.client.Json
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

/** Persists the installed license session under [dir], guarded by a file lock. */
class LicenseStore(private val dir: Path) {
    private val sessionFile = dir.resolve("license-session.json")

    fun read(): InstalledLicense {
        // Only a missing file maps straight to the default; other I/O errors propagate, while bad
        // JSON also yields the default.
        val text = try {
            Files.readString(sessionFile)
        } catch (e: NoSuchFileException) {
            return InstalledLicense()
        }
        return runCatching {
            Json.mapper.readValue(text, InstalledLicense::class.java)
        }.getOrDefault(InstalledLicense())
    }

    fun save(candidate: InstalledLicense, expectedCurrent: InstalledLicense? = null): Boolean {
        Files.createDirectories(dir)
        val lockFile = dir.resolve("license.lock")
        FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            channel.lock().use {
                // When expectedCurrent is given, a stored session that differs from it, read under
                // the lock, makes save return false without writing.
                if (expectedCurrent != null && read() != expectedCurrent) return false
                val tmp = Files.createTempFile(dir, "license-", ".tmp")
                try {
                    if ("posix" in dir.fileSystem.supportedFileAttributeViews()) {
                        Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"))
                    }
                    Files.writeString(tmp, Json.write(candidate))
                    // The atomic rename means readers see the old file or the new one, never a
                    // partial write; the finally block then only removes a leftover temp file.
                    Files.move(tmp, sessionFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    Files.deleteIfExists(tmp)
                }
            }
        }
        return true
    }
}
