/*
 * Checks that each listed grammar loads, and that each copy exported to a folder under lib loads
 * too. A name that is not a grammar comes back mapped to its reason.
 */
package app.routes

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** `grammars` and `grammars --export`: every grammar loads, copies included; a missing one is named. */
class GrammarRegistryTest {
    @TempDir
    lateinit var exportFolder: Path

    @Test
    fun `every grammar is available, and so are its exported copies`() {
        // The order of the names is checked as well.
        assertEquals(listOf("java", "kotlin", "python", "javascript", "typescript", "go"), GrammarRegistry.allNames())
        assertEquals(emptyMap(), GrammarRegistry.unavailableFor(GrammarRegistry.allNames()))
        // The copies end up in exportFolder/lib, which the next line lists; an empty map means
        // none of them failed to load.
        assertEquals(emptyMap(), GrammarRegistry.unavailableIn(exportFolder))
        val copies = Files.list(exportFolder.resolve("lib")).use { it.map { file -> file.fileName.toString() }.toList() }
        // lib holds one file more than there are grammars.
        assertEquals(GrammarRegistry.allNames().size + 1, copies.size)
        assertTrue(copies.any { it.endsWith("-tree-sitter-kotlin.so") || it.endsWith("-tree-sitter-kotlin.dylib") })
    }

    @Test
    fun `a grammar that is not there is named with why`() {
        assertEquals(mapOf("cobol" to "no such grammar"), GrammarRegistry.unavailableFor(listOf("java", "cobol")))
    }
}
