/*
 * Stands for one client reached through a ProxyWebTransport tunnel. Sends and closes are routed by
 * clientId, and the connection counts as open only while its own flag is set and the tunnel
 * reports ready.
 */
package io.telmelio.voicebridge.web

import java.util.concurrent.atomic.AtomicBoolean

class ProxiedWebConnection(
    val clientId: Int,
    private val transport: ProxyWebTransport,
) : WebClientConnection {

    private val openFlag = AtomicBoolean(true)

    override val isOpen: Boolean
        get() = openFlag.get() && transport.isTunnelReady()

    /**
     * Clears the flag without telling the tunnel, unlike close.
     */
    fun markClosed() {
        openFlag.set(false)
    }

    override fun sendText(text: String) {
        if (!openFlag.get()) return
        transport.sendClientText(clientId, text)
    }

    override fun sendBinary(data: ByteArray) {
        if (!openFlag.get()) return
        transport.sendClientBinary(clientId, data)
    }

    override fun close(code: Int, reason: String) {
        // compareAndSet lets only the first close send closeClient to the tunnel; later calls
        // return at once.
        if (!openFlag.compareAndSet(true, false)) return
        transport.closeClient(clientId, code, reason)
    }
}
