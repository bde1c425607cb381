/*
 * Fetches a picture from an allowlisted host and keeps one copy on disk, paired with the URL it
 * came from. load serves the cached bytes when the stored URL matches. Otherwise it downloads the
 * picture and checks the status, the size and the image signature before writing the image and URL
 * files atomically. pictureUrl builds the API path with a short hash of the URL as a version
 * parameter, so a changed URL yields a new path. clear removes both files.
 */
package app.routes

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.time.Duration

/** Caches a Google-hosted picture on disk, byte-capping remote fetches. */
class PictureCache(private val dir: Path) {
    class CachedPicture(val bytes: ByteArray, val mimeType: String)

    /**
     * Built on first use; redirects are never followed, so a fetch cannot move off the host that
     * passed the check.
     */
    private val client: HttpClient by lazy {
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build()
    }
    private val imageFile = dir.resolve("picture.img")
    private val urlFile = dir.resolve("picture.url")

    /**
     * The v parameter is 16 hex characters from hashKey, and a null or disallowed URL gives null.
     */
    fun pictureUrl(url: String?): String? = url?.takeIf { isAllowedUrl(it) }?.let { "/api/license/picture?v=${hashKey(it)}" }

    fun load(url: String?): CachedPicture? {
        if (url == null || !isAllowedUrl(url)) return null
        loadCached(url)?.let { return it }
        return try {
            download(url)
        } catch (e: IOException) {
            null
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        }
    }

    fun clear() {
        Files.deleteIfExists(imageFile)
        Files.deleteIfExists(urlFile)
    }

    private fun loadCached(url: String): CachedPicture? {
        // A hit needs the image file present and the stored URL equal to the requested one; a
        // different URL falls through to a download that overwrites both files.
        if (!Files.exists(imageFile) || runCatching { Files.readString(urlFile) }.getOrNull() != url) return null
        val bytes = Files.readAllBytes(imageFile)
        // Cached bytes with no recognized signature count as a miss, so load downloads again.
        return CachedPicture(bytes, detectMimeType(bytes) ?: return null)
    }

    private fun download(url: String): CachedPicture? {
        val request = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(8)).header("Accept", "image/*").GET().build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
        val bytes = response.body()
        // Non-200 responses and bodies over 1,048,576 bytes (1 MiB) return null and leave the
        // cache as it was.
        if (response.statusCode() != 200 || bytes.size > 1_048_576) return null
        val picture = CachedPicture(bytes, detectMimeType(bytes) ?: return null)
        Files.createDirectories(dir)
        writeAtomically(imageFile, bytes)
        // The image is written before the URL, so the URL file changes only once the new image is
        // in place.
        writeAtomically(urlFile, url.toByteArray(StandardCharsets.UTF_8))
        return picture
    }

    private fun writeAtomically(dest: Path, bytes: ByteArray) {
        val tmp = Files.createTempFile(dir, "picture-", ".tmp")
        try {
            if ("posix" in dir.fileSystem.supportedFileAttributeViews()) {
                Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"))
            }
            Files.write(tmp, bytes)
            Files.move(tmp, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(tmp)
        }
    }

    companion object {
        fun isAllowedUrl(raw: String): Boolean {
            val uri = runCatching { URI(raw) }.getOrNull() ?: return false
            val host = uri.host ?: return false
            // Only plain https on the default port, without user info, to googleusercontent.com or its subdomains.
            return uri.scheme == "https" && uri.userInfo == null && uri.port == -1 &&
                (host == "googleusercontent.com" || host.endsWith(".googleusercontent.com"))
        }

        fun detectMimeType(bytes: ByteArray): String? {
            fun ascii(offset: Int, length: Int) = String(bytes, offset, length, StandardCharsets.US_ASCII)
            return when {
                bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
                bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
                    bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() -> "image/png"
                // The size guards keep the reads in bounds; for example, the WebP test reads
                // offsets 8 to 11 and is only reached when there are more than 12 bytes.
                bytes.size > 12 && ascii(0, 4) == "RIFF" && ascii(8, 4) == "WEBP" -> "image/webp"
                bytes.size > 6 && ascii(0, 4) == "GIF8" -> "image/gif"
                else -> null
            }
        }

        /** Hex of the first 8 bytes of the URL's SHA-256. */
        private fun hashKey(url: String): String =
            MessageDigest.getInstance("SHA-256").digest(url.toByteArray(StandardCharsets.UTF_8))
                .take(8).joinToString("") { byte -> "%02x".format(byte) }
    }
}
