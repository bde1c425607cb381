package app.routes

// Bound reference to the scanner's dependency count property.
internal class DependencyValueRef(private val target: DependencyScanner) {
    /**
     * Read again on each access, so it follows the scanner rather than a snapshot.
     */
    val value: Long get() = target.dependencyCount
}
