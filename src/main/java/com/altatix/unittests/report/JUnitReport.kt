/*
 * Turns JUnit-style XML report files into TestCase values: read parses each regular file in turn
 * and joins the cases, and every testcase element becomes a status, message, suite and duration.
 */
package com.altatix.unittests.report

import java.nio.file.Files
import java.nio.file.Path
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** Reads the JUnit XML reports that Maven, Gradle, pytest and Playwright write. */
object JUnitReport {
    /**
     * Missing paths and directories are skipped, so an absent report yields an empty list instead
     * of an error.
     */
    fun read(files: List<Path>): List<TestCase> = files.filter(Files::isRegularFile).flatMap(::parse)

    private fun parse(file: Path): List<TestCase> {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Reports are the project's own output, yet no entity in them is ever resolved.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            // Blocks external DTDs too; a report with a DOCTYPE fails to parse and the error
            // leaves read.
            setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        }
        val cases = factory.newDocumentBuilder().parse(file.toFile()).getElementsByTagName("testcase")
        return (0 until cases.length).map { cases.item(it) as Element }.map { case ->
            val problem = listOf("failure", "error").firstNotNullOfOrNull { tag ->
                (case.getElementsByTagName(tag).item(0) as? Element)?.let { tag to it }
            }
            // failure outranks error, which outranks skipped; a case with both error and skipped
            // children is ERROR.
            val status = when {
                problem?.first == "failure" -> CaseStatus.FAILED
                problem != null -> CaseStatus.ERROR
                case.getElementsByTagName("skipped").length > 0 -> CaseStatus.SKIPPED
                else -> CaseStatus.PASSED
            }
            // The message attribute, or when blank the first line of the element's trimmed text.
            val message = problem?.second?.let { element ->
                element.getAttribute("message").ifBlank { element.textContent.trim().lineSequence().firstOrNull() }
            }
            TestCase(
                name = case.getAttribute("name"),
                status = status,
                suite = case.getAttribute("classname").ifBlank { null },
                message = message,
                seconds = case.getAttribute("time").toDoubleOrNull(),
            )
        }
    }
}
