package io.telmelio.voicebridge.web

/**
 * A transport-agnostic handle to a single connected web-voice client. Implemented by a
 * direct WebSocket in self-hosted mode ([DirectWebConnection]) and by a tunnelled
 * client in proxy mode ([ProxiedWebConnection]).
 */
interface WebClientConnection {
    /**
     * Batch senders check this before each send, and closed connections are skipped.
     */
    val isOpen: Boolean
    fun sendText(text: String)
    fun sendBinary(data: ByteArray)
    fun close(code: Int, reason: String)
}
