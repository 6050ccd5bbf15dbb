// Stand-in for the relay that proxy web mode tunnels through. The plug-in's tunnel connects on /tunnel; web
// clients connect on any other path with ?id=<session id>. Each client gets an id, and frames cross both ways in
// ProxyTunnelProtocol's layout. Start: mvn -q compile exec:java -Dexec.mainClass=example.RelayKt [-Dexec.args=PORT]
package example

import io.telmelio.voicebridge.web.ProxyTunnelProtocol
import io.telmelio.voicebridge.web.ProxyWebTransport
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

open class Relay(port: Int) : WebSocketServer(InetSocketAddress("localhost", port)) {
    @Volatile private var tunnel: WebSocket? = null
    private val clients = ConcurrentHashMap<Int, WebSocket>()
    private val nextId = AtomicInteger()

    init {
        isReuseAddr = true
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val uri = URI(handshake.resourceDescriptor)
        if (uri.path == "/tunnel") {
            if (handshake.getFieldValue(ProxyWebTransport.PROTOCOL_HEADER) == "${ProxyTunnelProtocol.PROTOCOL_VERSION}") tunnel = conn
            else conn.close(1002, "Unsupported tunnel protocol")
            return
        }
        val tunnel = tunnel ?: return conn.close(1013, "The server is not connected")
        val id = nextId.incrementAndGet()
        conn.setAttachment(id)
        clients[id] = conn
        val sessionId = uri.query.orEmpty().split('&').firstOrNull { it.startsWith("id=") }.orEmpty().removePrefix("id=").toByteArray()
        tunnel.send(ByteBuffer.allocate(5 + sessionId.size).put(ProxyTunnelProtocol.OP_CLIENT_OPEN).putInt(id).put(sessionId).array())
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        if (conn === tunnel) {
            tunnel = null
            clients.values.forEach { it.close(1001, "The server disconnected") }
        } else {
            val id = conn.getAttachment<Int>() ?: return
            clients.remove(id)
            toTunnel(ProxyTunnelProtocol.encodeClientClose(id, code, reason))
        }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        if (conn !== tunnel) toTunnel(ProxyTunnelProtocol.encodeClientText(conn.getAttachment(), message))
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        if (conn !== tunnel) return toTunnel(ProxyTunnelProtocol.encodeClientBinary(conn.getAttachment(), rest(message)))
        val op = message.get()
        val ids = if (op >= ProxyTunnelProtocol.OP_MULTI_BINARY) List(message.short.toInt()) { message.int } else listOf(message.int)
        val targets = ids.mapNotNull { clients[it] }
        when (op) {
            ProxyTunnelProtocol.OP_CLIENT_CLOSE -> {
                val code = message.short.toInt()
                val reason = rest(message).decodeToString()
                targets.forEach { it.close(code, reason) }
            }
            ProxyTunnelProtocol.OP_CLIENT_TEXT, ProxyTunnelProtocol.OP_MULTI_TEXT -> rest(message).decodeToString().let { text -> targets.forEach { it.send(text) } }
            else -> rest(message).let { data -> targets.forEach { it.send(data) } }
        }
    }

    private fun toTunnel(frame: ByteArray) {
        tunnel?.takeIf { it.isOpen }?.send(frame)
    }

    private fun rest(buffer: ByteBuffer) = ByteArray(buffer.remaining()).also { buffer.get(it) }

    override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()

    override fun onStart() = println("Relay listening on $address: the tunnel on /tunnel, web clients on /?id=<session id>")
}

fun main(args: Array<String>) {
    Relay(args.firstOrNull()?.toInt() ?: 8766).start()
}
