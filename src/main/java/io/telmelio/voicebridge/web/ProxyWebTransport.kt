/*
 * Carries web voice over one outgoing WebSocket to a relay. Every tunnel message begins with an
 * opcode byte and a 32-bit client id, and onFrame turns open, close, text and binary messages into
 * WebAdapter calls on a ProxiedWebConnection stored per id. Outgoing traffic is encoded by
 * ProxyTunnelProtocol and sent on the same tunnel. Batches list many client ids so that one
 * message reaches them all. When the tunnel closes or the transport stops, each known client is
 * removed and reported as disconnected.
 */
package io.telmelio.voicebridge.web

import io.telmelio.voicebridge.web.ProxyTunnelProtocol.PROTOCOL_VERSION
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * Connects out to a relay, which multiplexes the web clients over one WebSocket in [ProxyTunnelProtocol] frames.
 * The relay opens a client with `0x01 CLIENT_OPEN [u32 clientId] [utf8 session id]`.
 */
class ProxyWebTransport(
    private val url: String,
    private val linkTemplateProvider: () -> String,
    private val adapter: WebAdapter,
) : WebTransport {

    private val logger = Logger.getLogger("VoiceBridge-Proxy")
    private val clients = ConcurrentHashMap<Int, ProxiedWebConnection>()

    /**
     * The tunnel is replaced in start and stop and read by senders and status checks on other
     * threads, so it is volatile.
     */
    @Volatile
    private var tunnel: WebSocketClient? = null

    override val isRunning: Boolean
        get() = isTunnelReady()

    /**
     * isOpen stays false until the handshake completes, so isRunning is false just after start and
     * while the relay is unreachable.
     */
    fun isTunnelReady() = tunnel?.isOpen == true

    override fun start() {
        logger.info("Connecting to the web voice relay at $url")
        // connect() returns at once and the handshake completes on the client's own thread. The
        // protocol version travels as the PROTOCOL_HEADER handshake header.
        tunnel = object : WebSocketClient(URI(url), mapOf(PROTOCOL_HEADER to "$PROTOCOL_VERSION")) {
            override fun onOpen(handshake: ServerHandshake) = logger.info("Web voice relay tunnel is up")
            // Text tunnel messages are ignored, since the protocol uses only binary messages.
            override fun onMessage(message: String) {}
            override fun onMessage(bytes: ByteBuffer) = onFrame(bytes)
            // Losing the tunnel ends every client it carried. Each one is removed, so later frames
            // for those ids are ignored.
            override fun onClose(code: Int, reason: String, remote: Boolean) = clients.keys.forEach(::clientClosed)
            override fun onError(ex: Exception) = logger.warning("Web voice relay tunnel error: ${ex.message}")
        }.apply { connect() }
    }

    override fun stop() {
        tunnel?.close()
        tunnel = null
        clients.keys.forEach(::clientClosed)
    }

    private fun onFrame(frame: ByteBuffer) {
        val op = frame.get()
        // The buffer is big-endian. For example, bytes 01 00 00 00 07 followed by 36 UTF-8 bytes
        // give op CLIENT_OPEN, clientId 7 and a 36-byte session id.
        val clientId = frame.int
        val rest = ByteArray(frame.remaining()).also { frame.get(it) }
        when (op) {
            ProxyTunnelProtocol.OP_CLIENT_OPEN -> {
                val conn = ProxiedWebConnection(clientId, this).also { clients[clientId] = it }
                // The connection is stored before onConnect runs. A body that doesn't parse as a
                // UUID, including an empty one, becomes null, and onConnect then closes the client
                // with 4001.
                adapter.onConnect(runCatching { UUID.fromString(String(rest, StandardCharsets.UTF_8)) }.getOrNull(), conn)
            }
            ProxyTunnelProtocol.OP_CLIENT_CLOSE -> clientClosed(clientId)
            // Text or binary for an id that was never opened, or is already closed, is ignored,
            // and so is any other opcode.
            ProxyTunnelProtocol.OP_CLIENT_TEXT -> clients[clientId]?.let { adapter.onText(it, String(rest, StandardCharsets.UTF_8)) }
            ProxyTunnelProtocol.OP_CLIENT_BINARY -> clients[clientId]?.let { adapter.onBinary(it, rest) }
        }
    }

    private fun clientClosed(clientId: Int) {
        // Removing first makes this idempotent: a second close for the same id returns early, so
        // onDisconnect runs once per client.
        val conn = clients.remove(clientId) ?: return
        conn.markClosed()
        adapter.onDisconnect(conn)
    }

    /**
     * With no tunnel nothing is sent and the result is null.
     */
    private fun send(frame: ByteArray) = tunnel?.send(frame)

    fun sendClientText(clientId: Int, text: String) = send(ProxyTunnelProtocol.encodeClientText(clientId, text))

    fun sendClientBinary(clientId: Int, data: ByteArray) = send(ProxyTunnelProtocol.encodeClientBinary(clientId, data))

    /**
     * This removes the id without markClosed or onDisconnect, then tells the relay to close that
     * client.
     */
    fun closeClient(clientId: Int, code: Int, reason: String) {
        clients.remove(clientId)
        send(ProxyTunnelProtocol.encodeClientClose(clientId, code, reason))
    }

    /**
     * Closed connections and connections of any other kind are left out without notice.
     */
    private fun openIds(targets: Collection<WebClientConnection>) =
        targets.filter { it.isOpen }.mapNotNull { (it as? ProxiedWebConnection)?.clientId }.toIntArray()

    override fun sendTextBatch(targets: Collection<WebClientConnection>, text: String) {
        val ids = openIds(targets)
        if (ids.isNotEmpty()) runCatching { send(ProxyTunnelProtocol.encodeMultiText(ids, text)) }
    }

    /**
     * The result is (sent, dropped) counted per client. One message for three ids counts 3 sent,
     * or 3 dropped if send throws.
     */
    override fun sendBinaryBatch(targets: Collection<WebClientConnection>, data: ByteArray): Pair<Int, Int> {
        val ids = openIds(targets)
        if (ids.isEmpty()) return 0 to 0
        return try {
            send(ProxyTunnelProtocol.encodeMultiBinary(ids, data))
            ids.size to 0
        } catch (_: Exception) {
            0 to ids.size
        }
    }

    override fun buildSessionLink(sessionId: UUID): String =
        linkTemplateProvider().replace("{uuid}", sessionId.toString())

    override fun statusSummary(): String =
        "proxy ($url, tunnel ${if (isTunnelReady()) "up" else "down"})"

    companion object {
        /** The handshake header that carries [PROTOCOL_VERSION]. */
        const val PROTOCOL_HEADER = "X-Tunnel-Protocol"
    }
}
