/*
 * Exposes the scanner's loadDependencyMap as a function from a Path to nested maps of
 * DependencyGraph values.
 */
package app.routes

import com.altatix.compiler.structure.dependency.DependencyGraph
import java.nio.file.Path

internal class DependencyMapRef(private val target: DependencyScanner) : (Path) -> Map<String, Map<String, DependencyGraph>> {
    override fun invoke(p1: Path) = target.loadDependencyMap(p1)
}
