/*
 * Wraps a byte array as outgoing HTTP content, with a content type parsed from a MIME string and a
 * length fixed when it is built.
 */
package app.client.ops

import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel

internal class ByteArrayContent(type: String, private val bytes: ByteArray) : OutgoingContent.ReadChannelContent() {
  override val contentType: ContentType = ContentType.parse(type)
  private val size = bytes.size.toLong()

  override val contentLength: Long? get() = size
  /**
   * Each call returns a new channel over the same array.
   */
  override fun readFrom(): ByteReadChannel {
    return ByteReadChannel(bytes)
  }
}
