/*
 * Drives the example server through input lines to check the /voiceweb command and web voice
 * sessions, both self-hosted on port 18765 and carried through the example Relay on port 18766.
 * Effects that happen on other threads are awaited with eventually and await rather than checked
 * at once, and webOff resets web voice after every test.
 */
package io.telmelio.voicebridge

import example.Relay
import io.telmelio.voicebridge.web.ProxyTunnelProtocol
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class WebTest {
    private val unknown = "Unknown or missing session id"

    @AfterEach
    fun webOff() {
        // Each test's first check expects web voice to start disabled, and this reset keeps that
        // true.
        reload("web.enabled" to false)
    }

    @Test
    fun `voiceweb answers the console, a disabled or unconnected web, and gives players a link`() {
        assertEquals(listOf("[console] Only players can use this command."), input("/voiceweb"))
        assertEquals(listOf("[pia] Web voice is disabled."), input("pia /voiceweb"))
        // No relay is started on port 18767, so the tunnel cannot come up and the command must say
        // it is not connected yet.
        webOn("web.mode" to "proxy", "web.proxy-url" to "ws://localhost:18767/tunnel")
        assertEquals(listOf("[pia] Web voice is not connected yet; try again soon."), input("pia /voiceweb"))
        webOn()
        assertTrue(link("pia").startsWith("ws://localhost:18765/?id="))
    }

    @Test
    fun `a self-hosted client joins as its player, toggles the mic and leaves, and unknown ids are closed`() {
        webOn()
        val client = connect(link("quinn"))
        eventually { "quinn [web] active" in players() }
        assertEquals(1, counter("web_sessions"))
        client.send("mic off")
        await("[quinn action bar] Web microphone: off")
        client.closeBlocking()
        eventually { "quinn" !in players() }
        // An empty query, an unissued UUID and a non-UUID value must all get the same close
        // reason.
        for (query in listOf("", "?id=${UUID.randomUUID()}", "?id=bad")) {
            assertEquals(unknown, Client("ws://localhost:18765/$query").closeReason.get(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun `proxy mode works the same through the relay, batches in one MULTI frame, and ends with the tunnel`() {
        val multiFrames = AtomicInteger()
        val relay = object : Relay(18766) {
            override fun onMessage(conn: WebSocket, message: ByteBuffer) {
                // get(0) leaves the buffer position alone, so the relay still reads the whole
                // frame.
                if (message.get(0) == ProxyTunnelProtocol.OP_MULTI_BINARY) multiFrames.incrementAndGet()
                super.onMessage(conn, message)
            }
        }.apply { start() }
        webOn("web.mode" to "relay", "web.proxy-url" to "ws://localhost:18766/tunnel", "web.link" to "ws://localhost:18766/?id={uuid}")
        // The relay refuses web clients until a tunnel is attached, so this wait must come before
        // the clients connect.
        eventually { "tunnel up" in input("/voicebridge status").last() }
        val rita = connect(link("rita"))
        val sam = connect(link("sam"))
        assertEquals(unknown, Client("ws://localhost:18766/?id=${UUID.randomUUID()}").closeReason.get(5, TimeUnit.SECONDS))
        eventually { "rita [web] active" in players() && counter("web_sessions") == 2L }
        rita.send("mic on")
        await("[rita action bar] Web microphone: on")
        input("join tom svc")
        input("speak tom")
        // One tone frame must reach both web clients, and the audio for both must leave the tunnel
        // as exactly one batched frame.
        assertTrue(rita.received.poll(5, TimeUnit.SECONDS) != null && sam.received.poll(5, TimeUnit.SECONDS) != null)
        assertEquals(1, multiFrames.get())
        sam.closeBlocking()
        eventually { counter("web_sessions") == 1L }
        relay.stop()
        eventually { counter("web_sessions") == 0L }
        input("leave tom svc")
    }
}
