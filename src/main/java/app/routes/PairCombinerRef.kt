/*
 * Exposes the combiner's combinePair as a two-string function that returns a string.
 */
package app.routes

internal class PairCombinerRef(private val target: PairCombiner) : (String, String) -> String {
    override fun invoke(p1: String, p2: String) = target.combinePair(p1, p2)
}
