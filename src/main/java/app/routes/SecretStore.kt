package app.routes

import com.altatix.secrets.SecretRef
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ln
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Secrets written into the open folder's files: values with a well-known key shape (cloud, VCS and
 * payment tokens, private keys) and long random-looking values assigned to names like `password`
 * or `api_key`. Only their places and masked forms are listed; the value is read again from the
 * file when it is revealed, so a secret removed since the scan is not shown.
 */
class SecretStore(private val root: () -> Path?) {
    data class Secret(val id: String, val file: String, val line: Int, val kind: String, val masked: String)

    // The last scan of each folder; a scan with a query replaces only the files it read.
    private val found = ConcurrentHashMap<Path, Map<String, Secret>>()

    /** The secrets the last scan found, whose file or kind contains [query]; the first listing scans. */
    suspend fun search(query: String?): List<Secret> {
        val folder = openFolder()
        val secrets = found[folder] ?: run { scan(null) {}; found[folder].orEmpty() }
        return secrets.values.filter { query == null || query.lowercase() in "${it.file} ${it.kind}".lowercase() }.sortedWith(compareBy({ it.file }, { it.line }))
    }

    /** Reads the folder's text files (those whose path contains [query]) and reports each file with a find as a step. */
    suspend fun scan(query: String?, onStep: suspend (String) -> Unit): Map<String, Any> {
        val folder = openFolder()
        val files = withContext(Dispatchers.IO) { textFiles(folder) }.filter { query == null || query in it }
        onStep("Reading ${files.size} files of $folder")
        val secrets = linkedMapOf<String, Secret>()
        for (file in files) {
            val text = withContext(Dispatchers.IO) { read(folder.resolve(file)) } ?: continue
            val inFile = findIn(text).map { (line, kind, value) -> Secret(idOf(file, line, value), file, line, kind, mask(value)) }
            if (inFile.isNotEmpty()) onStep("$file: ${inFile.joinToString { "${it.kind} on line ${it.line}" }}")
            inFile.forEach { secrets[it.id] = it }
        }
        found.merge(folder, secrets) { old, new -> old.filterValues { query != null && query !in it.file } + new }
        return mapOf("files" to files.size, "secrets" to secrets.values.toList())
    }

    /** The value of a listed secret, as its file holds it now. */
    suspend fun reveal(ref: SecretRef): Map<String, Any> {
        val folder = openFolder()
        val secret = found[folder]?.get(ref.id) ?: throw HttpException(404, "No secret ${ref.id} was found by the last scan.")
        val text = withContext(Dispatchers.IO) { read(folder.resolve(secret.file)) }
        val value = text?.let { findIn(it) }?.firstOrNull { (line, _, v) -> idOf(secret.file, line, v) == ref.id }?.third
            ?: throw HttpException(410, "${secret.file} no longer holds that secret.")
        return mapOf("id" to secret.id, "file" to secret.file, "line" to secret.line, "kind" to secret.kind, "value" to value)
    }

    private fun openFolder(): Path = root() ?: throw HttpException(409, "Open a folder to look for secrets in it.")

    /** The folder's files, relative, outside VCS, dependency and build folders. */
    private fun textFiles(folder: Path): List<String> {
        val files = mutableListOf<String>()
        Files.walkFileTree(folder, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != folder && dir.fileName.toString() in SKIPPED_DIRS) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (attrs.isRegularFile && attrs.size() <= MAX_BYTES) files += folder.relativize(file).toString().replace('\\', '/')
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: java.io.IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        return files.sorted()
    }

    /** The file's text, or null for a binary (a NUL byte early on) or unreadable file. */
    private fun read(file: Path): String? {
        val bytes = runCatching { Files.readAllBytes(file) }.getOrNull() ?: return null
        if (bytes.size > MAX_BYTES || bytes.take(8_000).any { it == 0.toByte() }) return null
        return bytes.toString(Charsets.UTF_8)
    }

    internal companion object {
        const val MAX_BYTES = 1_048_576L
        // Bits per character: random keys sit above 4, words and paths below 3.5.
        const val MIN_ENTROPY = 3.5
        val SKIPPED_DIRS = setOf(".git", ".hg", ".svn", "node_modules", "target", "build", "dist", ".venv", "venv", "__pycache__", ".idea", ".gradle")
        val PATTERNS = listOf(
            "AWS access key" to Regex("\\b(?:AKIA|ASIA)[0-9A-Z]{16}\\b"),
            "GitHub token" to Regex("\\bgh[pousr]_[A-Za-z0-9]{36,}\\b|\\bgithub_pat_[A-Za-z0-9_]{22,}"),
            "Slack token" to Regex("\\bxox[abprs]-[A-Za-z0-9-]{10,}"),
            "Stripe key" to Regex("\\b[rs]k_(?:live|test)_[A-Za-z0-9]{16,}"),
            "Google API key" to Regex("\\bAIza[0-9A-Za-z_-]{35}"),
            "OpenAI or Anthropic key" to Regex("\\bsk-(?:ant-|proj-)?[A-Za-z0-9_-]{32,}"),
            "Private key" to Regex("-----BEGIN (?:RSA |EC |DSA |OPENSSH |PGP )?PRIVATE KEY( BLOCK)?-----"),
        )
        val ASSIGNMENT = Regex("(?i)([A-Za-z0-9_.-]*(?:secret|token|passw(?:or)?d|api[_-]?key|access[_-]?key|private[_-]?key|credentials?)[A-Za-z0-9_.-]*)[\"']?\\s*[:=]\\s*[\"']?([^\\s\"'`,;]{16,})")
        val PLACEHOLDER = Regex("(?i)\\$\\{|\\{\\{|<[a-z_-]+>|changeme|example|xxxx|your[_-]|process\\.env|os\\.environ|getenv")

        /** The first four and last two characters, the rest starred; short values wholly. */
        fun mask(value: String): String =
            if (value.length < 12) "*".repeat(value.length) else value.take(4) + "*".repeat(value.length - 6) + value.takeLast(2)

        fun entropy(value: String): Double =
            value.groupingBy { it }.eachCount().values.sumOf { n -> val p = n.toDouble() / value.length; -p * ln(p) / ln(2.0) }

        // Stable across scans while the secret stays where it is, without holding its value.
        fun idOf(file: String, line: Int, value: String): String =
            MessageDigest.getInstance("SHA-256").digest("$file:$line:$value".toByteArray()).take(8).joinToString("") { "%02x".format(it) }

        /** Each secret of [text]: its line, kind and value. */
        fun findIn(text: String): List<Triple<Int, String, String>> {
            val hits = mutableListOf<Triple<Int, String, String>>()
            text.lineSequence().forEachIndexed { i, line ->
                val known = PATTERNS.flatMap { (kind, pattern) -> pattern.findAll(line).map { Triple(i + 1, kind, it.value) } }
                hits += known
                ASSIGNMENT.findAll(line).forEach { match ->
                    val value = match.groupValues[2]
                    if (known.none { value in it.third || it.third in value } && entropy(value) >= MIN_ENTROPY && PLACEHOLDER.containsMatchIn(value).not()) {
                        hits += Triple(i + 1, "Assigned ${match.groupValues[1]}", value)
                    }
                }
            }
            return hits
        }
    }
}

/** Text leaving the machine as evidence (test reports, device logs), each secret [SecretStore] would list masked as it lists it. */
internal object TextSanitizer {
    private val PRIVATE_KEY = Regex("-----BEGIN [A-Z ]*PRIVATE KEY( BLOCK)?-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY( BLOCK)?-----")

    fun sanitize(text: String): String {
        // A private key goes whole: the scan finds only its first line.
        val keyless = text.replace(PRIVATE_KEY, "[private key]")
        return SecretStore.findIn(keyless).map { it.third }.distinct().sortedByDescending { it.length }
            .fold(keyless) { out, secret -> out.replace(secret, SecretStore.mask(secret)) }
    }
}
