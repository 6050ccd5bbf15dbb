package io.telmelio.voicebridge.web

import java.util.UUID

/**
 * The abstraction used to host the web-voice listener, e.g. [DirectWebTransport]
 * (self-hosted listener on a real port).
 */
interface WebTransport {

    val isRunning: Boolean

    /** Start the listener. */
    fun start()

    /** Stop the listener. */
    fun stop()

    /**
     * Build the URL a player clicks to join the web session for [sessionId].
     */
    fun buildSessionLink(sessionId: UUID): String?

    /**
     * Batch-send encoded text to many clients. Default = per-connection.
     */
    fun sendTextBatch(targets: Collection<WebClientConnection>, text: String) {
        for (conn in targets) {
            try {
                // Each client is wrapped separately, so one failing client does not stop delivery
                // to the rest.
                if (conn.isOpen) conn.sendText(text)
            } catch (_: Exception) {
                // Per-client failures are non-fatal.
            }
        }
    }

    /**
     * Batch-send encoded binary audio to many clients. Returns (sent, dropped).
     * Default = per-connection.
     */
    fun sendBinaryBatch(targets: Collection<WebClientConnection>, data: ByteArray): Pair<Int, Int> {
        var sent = 0
        var dropped = 0
        for (conn in targets) {
            // Closed connections count as neither sent nor dropped.
            if (!conn.isOpen) continue
            try {
                conn.sendBinary(data)
                sent++
            } catch (_: Exception) {
                dropped++
            }
        }
        // For example, 5 targets with 1 closed and 1 throwing give (3, 1).
        return sent to dropped
    }

    /** Human-readable transport status. */
    fun statusSummary(): String
}
