/*
 * Writes page bytes to an .html file named from a cleaned-up title. Factory.create picks the
 * folder, and save writes to a temp file in that same folder before moving it over the target.
 */
package app.routes

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

internal class PageCache(private val directory: Path) {
    fun save(name: String, bytes: ByteArray): Path {
        Files.createDirectories(directory)
        val target = directory.resolve(Factory.sanitizeName(name))
        val temp = Files.createTempFile(directory, ".page-", ".part")
        try {
            Files.write(temp, bytes)
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp path no longer exists, so this only removes
            // leftovers when the write or move failed.
            Files.deleteIfExists(temp)
        }
        return target
    }

    companion object Factory {
        // Uses the user's Downloads folder when it is a writable directory, else "pages" under base.
        fun create(base: Path, home: String? = System.getProperty("user.home")): PageCache {
            val downloads = home
                ?.takeIf { it.isNotBlank() }
                ?.let { Path.of(it, "Downloads") }
                ?.takeIf { Files.isDirectory(it) && Files.isWritable(it) }
            return PageCache(downloads ?: base.resolve("pages"))
        }
        fun sanitizeName(name: String): String {
            // For example, "Fix: bug #12" becomes "Fix-bug-12.html". The trim runs again after
            // take(120) because the cut can leave a trailing dash or dot.
            val slug = name
                .replace(Regex("[^A-Za-z0-9._-]+"), "-")
                .trim('-', '.')
                .take(120)
                .trim('-', '.')
            return (slug.ifEmpty { "change" }) + ".html"
        }
    }
}
