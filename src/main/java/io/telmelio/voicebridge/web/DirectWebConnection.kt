/*
 * Adapts one Java-WebSocket socket to WebClientConnection, passing open-state checks, text and
 * binary sends, and close calls straight through to that socket.
 */
package io.telmelio.voicebridge.web

import org.java_websocket.WebSocket

class DirectWebConnection(private val socket: WebSocket) : WebClientConnection {

    override val isOpen: Boolean
        get() = socket.isOpen

    override fun sendText(text: String) {
        socket.send(text)
    }

    override fun sendBinary(data: ByteArray) {
        socket.send(data)
    }

    override fun close(code: Int, reason: String) {
        socket.close(code, reason)
    }
}
