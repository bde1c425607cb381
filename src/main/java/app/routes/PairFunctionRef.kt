/*
 * Exposes the test runner's transformPair as a two-string function that returns a string.
 */
package app.routes

internal class PairFunctionRef(private val target: TestRunner) : (String, String) -> String {
    override fun invoke(p1: String, p2: String) = target.transformPair(p1, p2)
}
