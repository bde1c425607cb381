package app.routes

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Where the app keeps its data, and where the non-jar resources it needs at runtime
 * live. Each of them can be overridden by an environment variable.
 */
object AppPaths {

    fun resolveDataDir(env: Map<String, String> = System.getenv(), migrate: Boolean = false): Path {
        // A non-blank WTFCODE_HOME wins over everything below, migration included.
        env["WTFCODE_HOME"]?.takeIf { it.isNotBlank() }?.let { return Path.of(it).toAbsolutePath() }
        val home = Path.of(System.getProperty("user.home"))
        val os = System.getProperty("os.name").lowercase()
        val configHome = when {
            os.contains("mac") -> home.resolve("Library/Application Support")
            os.contains("win") -> env["APPDATA"]?.let { Path.of(it) } ?: home.resolve("AppData/Roaming")
            else -> env["XDG_DATA_HOME"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: home.resolve(".local/share")
        }
        val legacyDataDir = configHome.resolve("explainmyshit")
        val dataDir = configHome.resolve("wtfcode")
        return when {
            migrate -> migrateDataDir(legacyDataDir, dataDir)
            // Without migration, the old folder stays in use until the new one exists, so existing
            // data remains reachable.
            !Files.exists(dataDir) && Files.isDirectory(legacyDataDir) -> legacyDataDir
            else -> dataDir
        }
    }

    /**
     * Move an existing data folder from its legacy location to its new name.
     * On failure keep using [from] (the old data).
     */
    fun migrateDataDir(from: Path, to: Path): Path {
        // Never move onto an existing folder; with nothing to move, use the new path.
        if (Files.exists(to) || !Files.isDirectory(from)) return to
        return try {
            // ATOMIC_MOVE throws instead of copying, for example across file systems; the catch
            // then keeps the old folder.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE)
            System.err.println("Moved the app's data from $from to $to.")
            to
        } catch (e: Exception) {
            System.err.println("Could not move the app's data from $from to $to (${e.message}); using it where it is.")
            from
        }
    }

    /** The directory of tree-sitter grammar repos, or null to use the in-repo default. */
    fun grammarsDir(env: Map<String, String> = System.getenv()): Path? {
        env["WTFCODE_GRAMMARS"]?.takeIf { it.isNotBlank() }?.let { return Path.of(it).toAbsolutePath() }
        // Where the app itself is, when that can be found.
        val ownLocation = runCatching { Path.of(AppPaths::class.java.protectionDomain.codeSource.location.toURI()) }
            .getOrNull() ?: return null
        // Two parents up from the code source: <root>/lib/app.jar gives <root>/grammars.
        return ownLocation.parent?.parent?.resolve("grammars")?.takeIf(Files::isDirectory)
    }

    /**
     * The Playwright project to run. It needs its own `node_modules`, so a project
     * found without them counts as none found.
     */
    fun findPlaywrightTest(
        env: Map<String, String> = System.getenv(),
        start: Path = Path.of("").toAbsolutePath()
    ): Path? {
        env["WTFCODE_PLAYWRIGHT_TEST"]?.takeIf { it.isNotBlank() }?.let { return Path.of(it).toAbsolutePath() }
        // Next to where the app itself is, when that can be found.
        runCatching { Path.of(AppPaths::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
            ?.parent?.parent?.resolve("playwright-test")
            ?.takeIf(Files::isDirectory)?.let { return it }

        // Only the nearest package.json counts; without node_modules beside it the result is null,
        // not a search further up.
        return generateSequence(start, Path::getParent)
            .map { it.resolve("deployable/playwright-test") }
            .firstOrNull { Files.isRegularFile(it.resolve("package.json")) }
            ?.takeIf { Files.isDirectory(it.resolve("node_modules")) }
    }

    /**
     * Where to keep the search index for a workspace: under [stateDir], named after the
     * workspace's folder and a hash of its full path.
     */
    fun workspaceIndexPath(stateDir: Path, workspace: Path): Path {
        val digest = MessageDigest.getInstance("SHA-256").digest(workspace.toString().toByteArray())
        // Six bytes give 12 hex characters, keeping same-named workspaces apart.
        val hash = digest.take(6).joinToString("") { "%02x".format(it) }
        // "/home/u/my app" becomes "my_app-<12 hex>"; a root path has no file name and uses
        // "root".
        val name = workspace.fileName?.toString()?.replace(Regex("[^A-Za-z0-9._-]"), "_")?.take(40) ?: "root"
        return stateDir.resolve("workspaces").resolve("$name-$hash").resolve("index.db")
    }
}
