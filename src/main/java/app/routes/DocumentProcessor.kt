package app.routes

import com.altatix.client.request.MediaAttachment
import com.altatix.client.response.DocumentParseResponse
import com.altatix.client.response.DocumentPreviewResponse
import java.io.ByteArrayInputStream
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer
import org.commonmark.renderer.text.TextContentRenderer
import org.jsoup.Jsoup
import org.jsoup.nodes.Entities
import org.jsoup.safety.Safelist

/** Reads documents from the open folder as attachments, the shape the preview and parse calls take. */
class DocumentStorage(private val engine: CallChainFetcher) {
    suspend fun loadFile(path: String): MediaAttachment {
        val bytes = engine.readFile(path)
        val name = path.substringAfterLast('/')
        return MediaAttachment(name, DocumentProcessor.mimeTypeOf(name), Base64.getEncoder().encodeToString(bytes))
    }
}

/**
 * Draws documents as HTML and pulls their text out: Markdown (commonmark), HTML (jsoup), PDF
 * (PDFBox), Word .docx (POI) and plain text, known by media type or else by extension.
 */
class DocumentProcessor {

    suspend fun previewDocument(attachment: MediaAttachment): DocumentPreviewResponse = read(attachment) { kind, bytes ->
        val html = when (kind) {
            MARKDOWN -> HtmlRenderer.builder().escapeHtml(true).build().render(Parser.builder().build().parse(bytes.decodeToString()))
            // The page shows the document inside itself: scripts and handlers are left out.
            HTML -> Jsoup.clean(bytes.decodeToString(), Safelist.relaxed())
            else -> pages(kind, bytes).joinToString("") { "<section><pre>${Entities.escape(it)}</pre></section>" }
        }
        DocumentPreviewResponse(attachment.name, kind, html)
    }

    suspend fun parseDocument(attachment: MediaAttachment): DocumentParseResponse = read(attachment) { kind, bytes ->
        when (kind) {
            MARKDOWN -> {
                val document = Parser.builder().build().parse(bytes.decodeToString())
                val title = Regex("""(?m)^#\s+(.+)$""").find(bytes.decodeToString())?.groupValues?.get(1)?.trim()
                DocumentParseResponse(attachment.name, kind, title, TextContentRenderer.builder().build().render(document), 1)
            }
            HTML -> Jsoup.parse(bytes.decodeToString()).let { DocumentParseResponse(attachment.name, kind, it.title().ifBlank { null }, it.body().wholeText().trim(), 1) }
            else -> {
                val pages = pages(kind, bytes)
                DocumentParseResponse(attachment.name, kind, null, pages.joinToString("\n\n").trim(), pages.size)
            }
        }
    }

    /** Runs [block] on the attachment's kind and decoded bytes, off the caller's thread. */
    private suspend fun <T> read(attachment: MediaAttachment, block: (String, ByteArray) -> T): T {
        val kind = attachment.mimeType.substringBefore(';').trim().lowercase()
            .takeIf { it in known } ?: mimeTypeOf(attachment.name).takeIf { it in known }
            ?: throw HttpStatusException(415, "${attachment.name} is not Markdown, HTML, PDF, Word or text")
        val bytes = runCatching { Base64.getDecoder().decode(attachment.data) }
            .getOrElse { throw HttpStatusException(400, "The document's data is not Base64") }
        return runInterruptible(Dispatchers.IO) {
            try {
                block(kind, bytes)
            } catch (e: java.io.IOException) {
                throw HttpStatusException(422, "${attachment.name} could not be read as $kind: ${e.message}")
            }
        }
    }

    /** The text of each page; a Word file or a text is one page. */
    private fun pages(kind: String, bytes: ByteArray): List<String> = when (kind) {
        PDF -> Loader.loadPDF(bytes).use { pdf ->
            val stripper = PDFTextStripper()
            (1..pdf.numberOfPages).map { page -> stripper.apply { startPage = page; endPage = page }.getText(pdf) }
        }
        DOCX -> XWPFDocument(ByteArrayInputStream(bytes)).use { doc -> listOf(doc.paragraphs.joinToString("\n") { it.text }) }
        else -> listOf(bytes.decodeToString())
    }

    companion object {
        private const val MARKDOWN = "text/markdown"
        private const val HTML = "text/html"
        private const val PDF = "application/pdf"
        private const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        private const val TEXT = "text/plain"
        private val byExtension = mapOf(
            "md" to MARKDOWN, "markdown" to MARKDOWN, "html" to HTML, "htm" to HTML, "pdf" to PDF, "docx" to DOCX, "txt" to TEXT,
        )
        private val known = byExtension.values.toSet()

        fun mimeTypeOf(name: String): String = byExtension[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
    }
}
