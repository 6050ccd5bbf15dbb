/*
 * Encodes frames for the proxy web tunnel as big-endian byte arrays. Each frame starts with a
 * one-byte opcode, followed by either one u32 client id or a u16 count with that many ids, and
 * then a close code, UTF-8 text or raw payload. Each encoder sizes its ByteBuffer exactly, so the
 * returned backing array is the complete frame with no spare bytes.
 */
package io.telmelio.voicebridge.web

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/**
 * Binary framing for the proxy web tunnel.
 *
 *   0x01 CLIENT_OPEN
 *   0x02 CLIENT_CLOSE   [u32 clientId] [u16 code] [utf8 reason]
 *   0x03 CLIENT_TEXT    [u32 clientId] [utf8 text]
 *   0x04 CLIENT_BINARY  [u32 clientId] [payload...]
 *   0x05 MULTI_BINARY   [u16 n] [u32 id]*n [payload...]
 *   0x06 MULTI_TEXT     [u16 n] [u32 id]*n [utf8 text]
 */
object ProxyTunnelProtocol {

    const val PROTOCOL_VERSION = 1

    const val OP_CLIENT_OPEN: Byte = 0x01
    const val OP_CLIENT_CLOSE: Byte = 0x02
    const val OP_CLIENT_TEXT: Byte = 0x03
    const val OP_CLIENT_BINARY: Byte = 0x04
    const val OP_MULTI_BINARY: Byte = 0x05
    const val OP_MULTI_TEXT: Byte = 0x06

    /**
     * A WebSocket close frame carries at most 125 payload bytes, and the status code takes two of
     * them, which leaves 123 bytes for the reason; longer reasons are cut at that byte count.
     */
    private const val MAX_CLOSE_REASON_BYTES = 123

    fun encodeClientClose(clientId: Int, code: Int, reason: String): ByteArray {
        val rawReason = reason.toByteArray(StandardCharsets.UTF_8)
        val reasonLen = rawReason.size.coerceAtMost(MAX_CLOSE_REASON_BYTES)
        val buf = ByteBuffer.allocate(1 + 4 + 2 + reasonLen)
        buf.put(OP_CLIENT_CLOSE)
        buf.putInt(clientId)
        // Keeps only the low 16 bits of the code, so 1000 is written as the bytes 03 E8.
        buf.putShort((code and 0xFFFF).toShort())
        if (reasonLen > 0) buf.put(rawReason, 0, reasonLen)
        return buf.array()
    }

    fun encodeClientText(clientId: Int, text: String): ByteArray {
        val utf8 = text.toByteArray(StandardCharsets.UTF_8)
        // For clientId 7 and text "hi" this allocates 1 + 4 + 2 = 7 bytes: 03 00 00 00 07 68 69.
        val buf = ByteBuffer.allocate(1 + 4 + utf8.size)
        buf.put(OP_CLIENT_TEXT)
        buf.putInt(clientId)
        buf.put(utf8)
        return buf.array()
    }

    fun encodeClientBinary(clientId: Int, payload: ByteArray): ByteArray {
        val buf = ByteBuffer.allocate(1 + 4 + payload.size)
        buf.put(OP_CLIENT_BINARY)
        buf.putInt(clientId)
        buf.put(payload)
        return buf.array()
    }

    fun encodeMultiBinary(clientIds: IntArray, payload: ByteArray): ByteArray {
        // The count field is a u16, so at most 65535 ids are written and any ids past that are
        // left out of the frame.
        val count = clientIds.size.coerceAtMost(0xFFFF)
        val buf = ByteBuffer.allocate(1 + 2 + 4 * count + payload.size)
        buf.put(OP_MULTI_BINARY)
        buf.putShort(count.toShort())
        for (i in 0 until count) buf.putInt(clientIds[i])
        buf.put(payload)
        return buf.array()
    }

    fun encodeMultiText(clientIds: IntArray, text: String): ByteArray {
        val utf8 = text.toByteArray(StandardCharsets.UTF_8)
        val count = clientIds.size.coerceAtMost(0xFFFF)
        // Uses the same layout as encodeMultiBinary with the text's UTF-8 bytes as the payload, so
        // the text length is implied by the end of the frame.
        val buf = ByteBuffer.allocate(1 + 2 + 4 * count + utf8.size)
        buf.put(OP_MULTI_TEXT)
        buf.putShort(count.toShort())
        for (i in 0 until count) buf.putInt(clientIds[i])
        buf.put(utf8)
        return buf.array()
    }
}
