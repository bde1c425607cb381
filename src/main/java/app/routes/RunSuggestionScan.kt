/*
 * Finds the commands that could start this project, judged from the files it holds, and returns
 * each as a named run configuration with the reason it was suggested. scan walks the file list in
 * sorted order and picks a reader by file name: Node scripts, make targets, Gradle and Maven
 * tasks, compose, Go main packages, Django and Python scripts with a main guard. Each reader reads
 * its file through text, checks sibling files through exists, and builds its result with suggest.
 * The class holds no state of its own, so scan can be called more than once.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.RunSuggestionResponse
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText

/**
 * The start commands the project's files declare: package.json scripts, Makefile targets,
 * Gradle and Maven run tasks, compose files, Go main packages and Python entry points.
 * [files] are the folder's files, relative with '/'.
 */
class RunSuggestionScan(private val folder: Path, private val files: List<String>) {
    /**
     * Sorting makes the output follow path order, so repeated scans of the same files list
     * suggestions in the same order.
     */
    fun scan(): List<RunSuggestionResponse> = files.sorted().flatMap { file ->
        val name = file.substringAfterLast('/')
        // A top-level file gets "." as its folder, so "package.json" runs in "." and
        // "web/package.json" runs in "web".
        val dir = file.substringBeforeLast('/', ".")
        when {
            name == "package.json" -> npmScripts(file, dir)
            name == "Makefile" || name == "makefile" -> makeTargets(file, dir)
            name == "build.gradle" || name == "build.gradle.kts" -> gradleTasks(file, dir)
            name == "pom.xml" -> mavenGoals(file, dir)
            name in composeFiles -> listOf(suggest("compose up", dir, RunLaunch(executable = "docker", command = "compose", args = listOf("up")), "$file starts the project's services"))
            name == "go.mod" -> goMains(dir)
            name == "manage.py" -> listOf(suggest("manage.py runserver", dir, RunLaunch(executable = "python3", args = listOf("manage.py", "runserver")), "$file is a Django project"))
            // Because of the short-circuit, only files named .py are read, and only to look for
            // the main guard.
            name.endsWith(".py") && mainGuard.containsMatchIn(text(file)) ->
                listOf(suggest(name.removeSuffix(".py"), dir, RunLaunch(executable = "python3", args = listOf(name)), "$file runs as a program (__main__)"))
            else -> emptyList()
        }
    }

    private fun npmScripts(file: String, dir: String): List<RunSuggestionResponse> {
        // Unparseable JSON, an unreadable file, or a file with no "scripts" key all give no
        // suggestions.
        val scripts = runCatching { Json.mapper.readTree(text(file))["scripts"] }.getOrNull() ?: return emptyList()
        // The lock file decides the tool, checked in this order, so a folder holding both
        // pnpm-lock.yaml and yarn.lock uses pnpm.
        val tool = when {
            exists(dir, "pnpm-lock.yaml") -> "pnpm"
            exists(dir, "yarn.lock") -> "yarn"
            exists(dir, "bun.lockb") -> "bun"
            else -> "npm"
        }
        // Without node_modules the packages must be installed first.
        val setup = if (exists(dir, "node_modules")) null else "$tool install"
        // Each key of the scripts object becomes one "<tool> run <script>" suggestion, and each
        // carries the same install step.
        return scripts.propertyNames().map { script ->
            suggest(script, dir, RunLaunch(executable = tool, command = "run", args = listOf(script)), "script \"$script\" in $file", setup)
        }
    }

    /**
     * The name must start with a letter or digit, which leaves out ".PHONY". The lookahead rejects
     * ":=", so "build: deps" gives "build" while "CC := gcc" gives nothing.
     */
    private fun makeTargets(file: String, dir: String): List<RunSuggestionResponse> =
        Regex("^([A-Za-z0-9][\\w.-]*)\\s*:(?!=)", RegexOption.MULTILINE).findAll(text(file)).map { it.groupValues[1] }.distinct()
            .map { target -> suggest("make $target", dir, RunLaunch(executable = "make", args = listOf(target)), "target \"$target\" in $file") }.toList()

    private fun gradleTasks(file: String, dir: String): List<RunSuggestionResponse> {
        val text = text(file)
        // A gradlew wrapper next to the build file is preferred over a gradle found on the path.
        val gradle = if (exists(dir, "gradlew")) "./gradlew" else "gradle"
        // Both tasks can be suggested together: the first when the text names the Spring Boot
        // plugin, the second when the word "application" appears anywhere.
        return listOfNotNull(
            "bootRun".takeIf { "org.springframework.boot" in text },
            "run".takeIf { Regex("\\bapplication\\b").containsMatchIn(text) },
        ).map { task -> suggest("gradle $task", dir, RunLaunch(executable = gradle, args = listOf(task)), "$file has the $task task") }
    }

    private fun mavenGoals(file: String, dir: String): List<RunSuggestionResponse> {
        val text = text(file)
        // An mvnw wrapper is preferred over mvn, in the same way as gradlew.
        val mvn = if (exists(dir, "mvnw")) "./mvnw" else "mvn"
        return listOfNotNull(
            "spring-boot:run".takeIf { "spring-boot-maven-plugin" in text },
            "exec:java".takeIf { "exec-maven-plugin" in text },
        ).map { goal -> suggest("mvn $goal", dir, RunLaunch(executable = mvn, args = listOf(goal)), "$file has the $goal goal") }
    }

    /** Each folder of the module whose Go files are `package main`, run with `go run`. */
    private fun goMains(moduleDir: String): List<RunSuggestionResponse> {
        // When the module is at the top, the prefix is empty and every .go file in the list is
        // considered.
        val prefix = if (moduleDir == ".") "" else "$moduleDir/"
        return files.filter { it.startsWith(prefix) && it.endsWith(".go") && !it.endsWith("_test.go") }
            .filter { Regex("^package main\\b", RegexOption.MULTILINE).containsMatchIn(text(it)) }
            .map { it.removePrefix(prefix).substringBeforeLast('/', ".") }.distinct()
            .map { sub ->
                val target = if (sub == ".") "." else "./$sub"
                // The command runs from the module folder. With module "." and sub "cmd/api", the
                // target is "./cmd/api" and the reason names "cmd/api".
                suggest("go run $target", moduleDir, RunLaunch(executable = "go", args = listOf("run", target)), "package main in ${(prefix + if (sub == ".") "" else sub).ifEmpty { "." }}")
            }
    }

    /**
     * The suggestion's working folder is the folder of the file that produced it. The setup step
     * is null unless a reader supplies one.
     */
    private fun suggest(name: String, dir: String, launch: RunLaunch, reason: String, setup: String? = null) =
        RunSuggestionResponse(RunConfigurationRequest(name = name, cwd = dir, launch = launch), setup, reason)

    /**
     * An unreadable file reads as "", so no regex matches it and it adds nothing.
     */
    private fun text(file: String): String = runCatching { folder.resolve(file).readText() }.getOrDefault("")

    /**
     * Both parts are resolved against the scanned folder, so dir "." checks the top of that
     * folder.
     */
    private fun exists(dir: String, name: String): Boolean = folder.resolve(dir).resolve(name).exists()

    private companion object {
        val composeFiles = setOf("docker-compose.yml", "docker-compose.yaml", "compose.yml", "compose.yaml")
        // The guard must start a line without indentation, and either quote style matches.
        val mainGuard = Regex("^if __name__ == ['\"]__main__['\"]\\s*:", RegexOption.MULTILINE)
    }
}
