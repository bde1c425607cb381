package app.routes

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Writes the `wtfcode` command-line launcher and its java options file under `home/bin`, and
 * returns the command that runs its Find Bugs commands.
 */
internal class CliLauncher(
  private val home: Path,
  private val dataHome: Path,
  private val port: Int,
  private val javaExecutable: Path = Path.of(
    System.getProperty("java.home"), "bin", if (windowsHost) "java.exe" else "java"
  ),
  /** Defaults to this JVM's classpath. */
  private val classPath: String = System.getProperty("java.class.path") ?: "",
) {

  /**
   * Writes the launcher on the IO dispatcher and returns the command line for its Find Bugs
   * commands.
   */
  suspend fun writeLaunchersAsync(): String =
    runInterruptible(Dispatchers.IO) { writeLaunchers() }

  private fun writeLaunchers(): String {
    // Creating the directory is a no-op when it already exists, so rewriting the launchers is
    // repeatable.
    val bin = Files.createDirectories(home.resolve("bin"))
    val optionsFile = bin.resolve("java-options")
    // java reads this file through the `@file` argument, one option per line. The classpath is
    // quoted so separators and spaces survive.
    Files.writeString(
      optionsFile,
      "--enable-native-access=ALL-UNNAMED\n-Xmx512m\n-cp\n${ShellQuoting.quoteJavaOption(classPath)}\n",
    )
    // Only the loopback address is used, so the script's curl calls reach this app on this machine
    // alone.
    val self = "http://127.0.0.1:$port"
    val launcher: Path
    // The .cmd launcher needs CRLF line ends and has no curl shortcut, so it always starts the
    // JVM. `%~f0` is the script's own full path, and `%*` forwards every argument.
    if (windowsHost) {
      launcher = bin.resolve("wtfcode.cmd")
      Files.writeString(
        launcher,
        "@echo off\r\n" +
          "set \"WTFCODE_HOME=$dataHome\"\r\n" +
          "set \"WTFCODE_APP=$self\"\r\n" +
          "set \"WTFCODE_SELF=%~f0\"\r\n" +
          "\"$javaExecutable\" \"@$optionsFile\" com.altatix.cli.MainKt %*\r\n"
      )
    } else {
      // The sh launcher answers read-only queries through curl first and falls back to exec'ing
      // the JVM when the app doesn't answer.
      launcher = bin.resolve("wtfcode")
      Files.writeString(
        launcher, buildShellScript(dataHome.toString(), self, javaExecutable.toString(), optionsFile.toString())
      )
      // Only the owner may read, write or run the launcher.
      Files.setPosixFilePermissions(launcher, PosixFilePermissions.fromString("rwx------"))
    }
    // Callers get a ready command line, for example `'/home/a b/bin/wtfcode' find-bugs` on a POSIX
    // host.
    return "${ShellQuoting.quoteShellArg(launcher.toString())} find-bugs"
  }

  /**
   * The POSIX launcher: read-only `find-bugs` commands are answered by the running app through
   * curl when it responds, and everything else runs the CLI on the given java with its options
   * file.
   */
  fun buildShellScript(home: String, app: String, java: String, optionsPath: String): String =
    """
      |#!/bin/sh
      |# Written by wtfcode: its Find Bugs commands, joined to the app that is open.
      |WTFCODE_HOME=${ShellQuoting.quoteShellArg(home)}
      |WTFCODE_APP=${ShellQuoting.quoteShellArg(app)}
      |WTFCODE_SELF="${'$'}0"
      |export WTFCODE_HOME WTFCODE_APP WTFCODE_SELF
      |if [ "${'$'}1" = "find-bugs" ] && command -v curl >/dev/null 2>&1; then
      |  case "${'$'}2" in
      |    guide)
      |      if [ "${'$'}#" -le 3 ]; then
      |        if curl -fs --connect-timeout 1 --noproxy '*' --get --data-urlencode "self=${'$'}0" --data-urlencode "page=${'$'}3" "${'$'}WTFCODE_APP/api/find-bugs/guide"; then
      |          printf '\n'
      |          exit 0
      |        fi
      |      fi
      |      ;;
      |    origins|devices)
      |      if [ "${'$'}#" -eq 2 ]; then
      |        if curl -fs --connect-timeout 1 --noproxy '*' "${'$'}WTFCODE_APP/api/find-bugs/${'$'}2"; then
      |          printf '\n'
      |          exit 0
      |        fi
      |      fi
      |      ;;
      |    requirements)
      |      if [ "${'$'}#" -eq 3 ] && _root=${'$'}(cd "${'$'}3" 2>/dev/null && pwd -P); then
      |        if curl -fs --connect-timeout 1 --noproxy '*' --get --data-urlencode "root=${'$'}_root" "${'$'}WTFCODE_APP/api/find-bugs/requirements"; then
      |          printf '\n'
      |          exit 0
      |        fi
      |      fi
      |      ;;
      |    knowledge|runners)
      |      if [ "${'$'}#" -eq 3 ] && _root=${'$'}(cd "${'$'}3" 2>/dev/null && pwd -P); then
      |        if curl -fs --connect-timeout 1 --noproxy '*' --get --data-urlencode "root=${'$'}_root" --data-urlencode "format=cli" "${'$'}WTFCODE_APP/api/find-bugs/${'$'}2"; then
      |          printf '\n'
      |          exit 0
      |        fi
      |      fi
      |      ;;
      |    hunt)
      |      if [ "${'$'}#" -eq 3 ] && _root=${'$'}(cd "${'$'}3" 2>/dev/null && pwd -P); then
      |        if curl -fs --connect-timeout 1 --noproxy '*' --get --data-urlencode "root=${'$'}_root" --data-urlencode "format=cli" "${'$'}WTFCODE_APP/api/find-bugs/hunts/current"; then
      |          printf '\n'
      |          exit 0
      |        fi
      |      fi
      |      ;;
      |  esac
      |fi
      |exec ${ShellQuoting.quoteShellArg(java)} ${ShellQuoting.quoteShellArg("@$optionsPath")} com.altatix.cli.MainKt "${'$'}@"
      |
    """.trimMargin()

  /** Conservative POSIX-sh quoting, plus cmd.exe quoting when the launcher is a Windows .cmd file. */
  companion object ShellQuoting {
    // This is read once per JVM and decides the launcher kind, the java binary name and the
    // quoting style.
    private val windowsHost = System.getProperty("os.name").startsWith("Windows")

    /** Words made only of these characters need no quoting. */
    private val safeArgPattern = Regex("[A-Za-z0-9_@%+=:,./-]+")

    /**
     * Leaves a safe word bare; otherwise wraps it in double quotes on Windows and in single quotes
     * (escaping embedded ones) for sh.
     */
    fun quoteShellArg(value: String): String = when {
      // Words like `a/b.txt` or `@opts` stay bare. On sh, `it's` becomes `'it'\''s'`: close the
      // quote, add an escaped quote, then reopen.
      safeArgPattern.matches(value) -> value
      windowsHost -> "\"$value\""
      else -> "'${value.replace("'", "'\\''")}'"
    }

    /** Quotes a value for the java options file, escaping backslashes and double quotes. */
    fun quoteJavaOption(value: String): String =
      "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
  }
}
