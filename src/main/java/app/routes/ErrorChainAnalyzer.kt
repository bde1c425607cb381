/*
 * Reads Go source one line at a time with regexes, after cutting each line at "//", and sorts what
 * it finds into sentinel errors, types with an Error() string method, fmt.Errorf wraps and error
 * checks. A running brace depth, kept across lines, lets only top-level assignments count as
 * sentinels. Equality checks against a non-nil name, type assertions on err variables, and Errorf
 * calls that format an err without %w carry warnings, gathered by line in the result.
 */
package app.routes

import com.altatix.projectmodel.go.GoErrorChain
import com.altatix.projectmodel.go.GoErrorSite

/**
 * A Go file's error chains, line by line: sentinels, types with an Error method, %w wraps, and
 * checks. ==, type assertions and fmt.Errorf without %w do not see through wrapping: warnings.
 */
object ErrorChainAnalyzer {
    /**
     * Group 1 is the variable name, group 2 the raw argument text passed to errors.New or
     * fmt.Errorf.
     */
    private val sentinel = Regex("^\\s*(?:var\\s+)?(\\w+)\\s*=\\s*(?:errors\\.New|fmt\\.Errorf)\\((.*)\\)\\s*$")
    private val errorMethod = Regex("^func\\s*\\(\\s*\\w*\\s*\\*?(\\w+)\\s*\\)\\s*Error\\(\\)\\s*string")
    /**
     * Group 1 is the quoted format literal, escapes included; group 2 is everything after it, the
     * other arguments.
     */
    private val errorf = Regex("fmt\\.Errorf\\((\"(?:[^\"\\\\]|\\\\.)*\")(.*)\\)")
    private val check = Regex("errors\\.(Is|As)\\(\\s*(\\w+)\\s*,\\s*&?([\\w.]+)\\s*\\)")
    /**
     * For "err == ErrNotFound" this yields err and ErrNotFound; "err != nil" also matches but is
     * dropped when checks are built.
     */
    private val compare = Regex("\\b(err\\w*)\\s*[!=]=\\s*([A-Za-z_][\\w.]*)")
    private val assertion = Regex("\\b(err\\w*)\\.\\(\\s*(\\*?[\\w.]+)\\s*\\)")

    fun analyze(file: String, text: String): GoErrorChain {
        val sentinels = mutableListOf<GoErrorSite>()
        val customTypes = mutableListOf<GoErrorSite>()
        val wraps = mutableListOf<GoErrorSite>()
        val checks = mutableListOf<GoErrorSite>()
        var depth = 0
        text.lines().forEachIndexed { index, raw ->
            val line = index + 1
            val code = raw.substringBefore("//")
            // Package-level variables sit outside every brace (a `var (` block only opens a parenthesis).
            sentinel.find(code)?.takeIf { depth == 0 }?.let {
                sentinels += GoErrorSite("sentinel", line, it.groupValues[1], it.groupValues[2].trim(), null)
            }
            errorMethod.find(code)?.let { customTypes += GoErrorSite("type", line, it.groupValues[1], code.trim().removeSuffix("{").trim(), null) }
            errorf.find(code)?.let {
                val format = it.groupValues[1]
                // True when any later argument is a name starting with err, such as errRead.
                val formatsError = Regex("\\berr\\w*\\b").containsMatchIn(it.groupValues[2])
                val warning = if (formatsError && "%w" !in format) "The error is formatted without %w, so errors.Is and errors.As cannot see it: use %w." else null
                // An Errorf with no %w that formats no err variable is not recorded at all.
                if ("%w" in format || warning != null) wraps += GoErrorSite("wrap", line, "fmt.Errorf", format, warning)
            }
            check.findAll(code).forEach {
                checks += GoErrorSite(it.groupValues[1].lowercase(), line, it.groupValues[3], it.value, null)
            }
            compare.findAll(code).filter { it.groupValues[2] != "nil" }.forEach {
                checks += GoErrorSite("compare", line, it.groupValues[2], it.value, "== does not match a wrapped ${it.groupValues[2]}: use errors.Is.")
            }
            assertion.findAll(code).forEach {
                checks += GoErrorSite("assert", line, it.groupValues[2], it.value, "A type assertion does not see through wrapping: use errors.As.")
            }
            // Updated after the line's matches, so "func f() {" sets depth 1 only from the next
            // line on.
            depth += code.count { it == '{' } - code.count { it == '}' }
        }
        val all = sentinels + customTypes + wraps + checks
        return GoErrorChain(file, sentinels, customTypes, wraps, checks, all.filter { it.warning != null }.sortedBy { it.line })
    }
}
