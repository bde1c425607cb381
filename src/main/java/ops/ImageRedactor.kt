package ops

import com.altatix.client.request.MaskRectRequest
import java.awt.Color
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.imageio.ImageIO

/** Paints over the parts of a picture the tester masked, before it leaves the machine. */
fun interface ImageRedactor {
    fun redact(bytes: ByteArray, rects: List<MaskRectRequest>): ByteArray
}

/** Fills each rectangle with black and writes the picture back in the format it came in. */
class DefaultImageRedactor : ImageRedactor {
    override fun redact(bytes: ByteArray, rects: List<MaskRectRequest>): ByteArray {
        val format = ImageIO.getImageReaders(ImageIO.createImageInputStream(ByteArrayInputStream(bytes))).asSequence().firstOrNull()?.formatName
        val image = ImageIO.read(ByteArrayInputStream(bytes))
        // A picture that cannot be painted on is not sent unmasked.
        if (format == null || image == null) throw IOException("The picture could not be read to mask it.")
        image.createGraphics().apply {
            color = Color.BLACK
            rects.forEach { fillRect(it.x, it.y, it.width, it.height) }
            dispose()
        }
        val out = ByteArrayOutputStream()
        if (!ImageIO.write(image, format, out)) throw IOException("A masked $format picture cannot be written.")
        return out.toByteArray()
    }
}
