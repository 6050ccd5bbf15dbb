/*
 * Runs the Java-WebSocket server used for direct hosting and keeps a concurrent map from each open
 * socket to its DirectWebConnection wrapper. onOpen registers the wrapper and passes it to the
 * adapter together with the session id parsed from the request path. The message callbacks look up
 * the wrapper and forward the text, or a copy of the bytes. onClose removes the wrapper and
 * reports the disconnect.
 */
package io.telmelio.voicebridge.web

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
 * Self-hosted web-voice WebSocket listener. It is a thin socket layer: [DirectWebConnection]
 * adapts each socket to [WebClientConnection], which the [WebAdapter] uses for all delivery.
 */
class WebVoiceServer(
    host: String,
    port: Int,
    private val adapter: WebAdapter,
) : WebSocketServer(InetSocketAddress(host, port)) {

    private val logger = Logger.getLogger("VoiceBridge-WebServer")
    private val connections = ConcurrentHashMap<WebSocket, DirectWebConnection>()

    init {
        // Turns off Nagle's algorithm so that small frames, such as audio, go out without waiting
        // to be combined.
        isTcpNoDelay = true
        // Lets a restart bind the port again while closed connections linger in TIME_WAIT.
        isReuseAddr = true
    }

    override fun onStart() {
        logger.info("Web voice WebSocket server started on ${address.hostString}:${address.port}")
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val wrapper = DirectWebConnection(conn)
        // Registered before onConnect so that any later message callback finds the wrapper.
        connections[conn] = wrapper
        // The session id is null when the query has no usable id, but the adapter still receives
        // the connection.
        adapter.onConnect(parseSessionId(handshake.resourceDescriptor), wrapper)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        // Messages from sockets that are not in the map are dropped.
        val wrapper = connections[conn] ?: return
        adapter.onText(wrapper, message)
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val wrapper = connections[conn] ?: return
        // Copies exactly the remaining bytes, starting at the buffer's current position, into a
        // new array for the adapter.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        adapter.onBinary(wrapper, bytes)
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        // remove returns null for an unknown or already removed socket, so onDisconnect runs at
        // most once for each registered wrapper.
        val wrapper = connections.remove(conn) ?: return
        adapter.onDisconnect(wrapper)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        // A null conn is a server-level error and is always logged, while per-connection errors
        // are logged only in debug mode.
        if (conn == null) {
            logger.warning("Web voice server error: ${ex.message}")
        } else if (adapter.isDebugEnabled) {
            adapter.logDebug("Web voice connection error: ${ex.message}")
        }
    }

    /** Extracts the `id` query parameter from the WebSocket resource descriptor (e.g. "?id=<uuid>"). */
    private fun parseSessionId(resourceDescriptor: String): UUID? {
        return try {
            val query = URI.create(resourceDescriptor).query ?: return null
            // Takes the first parameter that starts with "id=", so "/?x=1&id=" gives an empty
            // value and returns null. A malformed URI or UUID throws and also ends as null.
            val idParam = query.split('&').firstOrNull { it.startsWith("id=") }
            idParam?.substring(3)?.takeIf { it.isNotEmpty() }
                ?.let { UUID.fromString(it) }
        } catch (_: Exception) {
            null
        }
    }
}
