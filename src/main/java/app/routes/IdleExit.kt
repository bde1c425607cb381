package app.routes

import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * When the server stops by itself for lack of use: [after] with nobody using it,
 * announced with [reason].
 *
 * It is on by default only when the data folder is somewhere temporary;
 * WTFCODE_IDLE_EXIT sets the minutes, or 0 to keep it running.
 */
data class IdleExit private constructor(val after: Duration, val reason: String) {
    /** A sentence telling when the server stops. */
    fun describe(): String = "Stops after ${minutesText(after.inWholeMinutes)} with nobody using it (WTFCODE_IDLE_EXIT=0 keeps it running)."

    companion object {
        val defaultTimeout: Duration = 30.minutes

        /**
         * @param temporaryRoots where this machine puts throwaway directories
         * @throws IllegalArgumentException when WTFCODE_IDLE_EXIT is not a whole, non-negative number
         */
        fun from(
            dataDir: Path,
            env: Map<String, String> = System.getenv(),
            temporaryRoots: List<Path> = temporaryRoots(env)
        ): IdleExit? {
            // A set WTFCODE_IDLE_EXIT decides alone, even for a non-temporary data folder; a
            // whitespace-only value counts as unset.
            env["WTFCODE_IDLE_EXIT"]?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
                val minutes = raw.toLongOrNull()?.takeIf { it >= 0 }
                    ?: throw IllegalArgumentException("WTFCODE_IDLE_EXIT must be a whole number of minutes (0 never stops); it is \"$raw\".")
                if (minutes == 0L) return null
                return IdleExit(
                    minutes.minutes,
                    "wtfcode stopped: nobody used it for ${minutesText(minutes)} " +
                        "(WTFCODE_IDLE_EXIT=$raw)."
                )
            }
            // Without the variable, only a temporary data folder gets the default timeout.
            if (!isTemporary(dataDir, temporaryRoots)) return null
            return IdleExit(
                defaultTimeout,
                "wtfcode stopped: nobody used it for ${minutesText(defaultTimeout.inWholeMinutes)} " +
                    "and its data folder ($dataDir) is temporary. Set WTFCODE_IDLE_EXIT=0 to keep it running."
            )
        }

        /**
         * An unset TMPDIR is dropped and blank entries skipped; the fixed Unix roots are listed on
         * every platform.
         */
        fun temporaryRoots(env: Map<String, String>): List<Path> =
            listOfNotNull(System.getProperty("java.io.tmpdir"), env["TMPDIR"], "/tmp", "/private/tmp", "/var/folders")
                .filter { it.isNotBlank() }
                .map { Path.of(it) }

        fun isTemporary(dataDir: Path, temporaryRoots: List<Path>, home: Path = Path.of(System.getProperty("user.home"))): Boolean {
            // Canonicalize before the prefix test: a temporary root may be reached
            // through a symlink, which a lexical comparison would miss.
            val dataDir = dataDir.canonicalized()
            // Home is canonicalized the same way so the prefix tests compare like with like; a
            // root with no name elements, such as "/", is skipped because every path starts with
            // it.
            val home = home.canonicalized()
            // A root that contains the home directory is never taken as temporary.
            return temporaryRoots.map { it.canonicalized() }
                .any { root -> root.nameCount > 0 && !home.startsWith(root) && dataDir.startsWith(root) }
        }

        private fun minutesText(minutes: Long): String = if (minutes == 1L) "1 minute" else "$minutes minutes"

        /**
         * Resolve symlinks in the longest ancestor that exists, and re-attach the
         * rest — the path itself may not exist yet.
         */
        private fun Path.canonicalized(): Path {
            val own = toAbsolutePath().normalize()
            var existing: Path? = own
            // Climb to the nearest existing ancestor; if none exists, the normalized path is
            // returned unresolved.
            while (existing != null && !Files.exists(existing)) existing = existing.parent
            val ancestor = existing ?: return own
            // If toRealPath fails, the unresolved ancestor is kept. With /tmp a symlink to
            // /private/tmp, "/tmp/x/y" where x is missing becomes "/private/tmp/x/y".
            return runCatching { ancestor.toRealPath() }.getOrDefault(ancestor).resolve(ancestor.relativize(own))
        }
    }
}
