/*
 * Passes a name and byte array to Codec.write and suspends until its String comes back.
 */
package app.routes

internal class ByteStringWriter(
    private val receiver: Codec,
) {
    suspend fun writeBytes(
        name: String,
        bytes: ByteArray,
    ): String = receiver.write(name, bytes)
}
