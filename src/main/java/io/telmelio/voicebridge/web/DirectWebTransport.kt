/*
 * Hosts the web-voice listener directly on a local host and port by creating a WebVoiceServer that
 * reports socket events to the given WebAdapter. start builds a new server on each call, stop
 * clears it and shuts it down, and session links come from a template fetched fresh on every call.
 */
package io.telmelio.voicebridge.web

import java.util.UUID
import java.util.logging.Logger

class DirectWebTransport(
    private val host: String,
    private val port: Int,
    private val linkTemplateProvider: () -> String,
    private val adapter: WebAdapter,
) : WebTransport {

    private val logger = Logger.getLogger("VoiceBridge-Web")

    @Volatile
    private var server: WebVoiceServer? = null

    override val isRunning: Boolean
        get() = server != null

    override fun start() {
        val newServer = WebVoiceServer(host, port, adapter)
        // Set before start runs so isRunning is already true while the server is starting.
        server = newServer
        logger.info("Starting self-hosted web voice WebSocket server on $host:$port")
        newServer.start()
    }

    override fun stop() {
        val current = server
        server = null
        // Waits up to 1000 ms for shutdown and swallows any failure, so stop always finishes and
        // logs; an interrupt is re-flagged on the current thread.
        try {
            current?.stop(1000)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (_: Exception) {
        }
        logger.info("Self-hosted web voice WebSocket server stopped")
    }

    override fun buildSessionLink(sessionId: UUID): String =
        linkTemplateProvider().replace("{uuid}", sessionId.toString())

    override fun statusSummary(): String =
        "self-hosted ($host:$port)"
}
