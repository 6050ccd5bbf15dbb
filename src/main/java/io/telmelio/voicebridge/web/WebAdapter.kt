/*
 * Connects web clients to players through a self-hosted or proxy transport chosen from the config.
 * /voiceweb registers a session id for a player, and a client that presents a known id becomes
 * that player's web connection. Binary from a client goes to the relay as the player's voice. "mic
 * on" and "mic off" text shows in the player's action bar. Game frames go to every other web
 * client in one batch. webActiveSessions is set to the client count after each connect and
 * disconnect.
 */
package io.telmelio.voicebridge.web

import io.telmelio.voicebridge.BridgeMetrics
import io.telmelio.voicebridge.VoiceBridgePlugin
import io.telmelio.voicebridge.config.Message
import io.telmelio.voicebridge.config.WebMode
import io.telmelio.voicebridge.util.SchedulerUtil
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.entity.Player

/** Joins web clients to players through the transport that the web mode picks. */
class WebAdapter(private val plugin: VoiceBridgePlugin) {
    val transport: WebTransport = plugin.bridgeConfig.let {
        // The lambda reads bridgeConfig on every call, so it sees the object a reload puts in
        // place.
        val link = { plugin.bridgeConfig.webLink }
        when (it.webMode) {
            // The transport gets this before sessionIds and clients are initialised, so it must
            // not call back into the adapter until start().
            WebMode.SELF_HOSTED -> DirectWebTransport(it.webHost, it.webPort, link, this)
            WebMode.PROXY -> ProxyWebTransport(it.proxyUrl, link, this)
        }
    }
    private val sessionIds = ConcurrentHashMap<UUID, Player>()
    private val clients = ConcurrentHashMap<WebClientConnection, Player>()

    val isDebugEnabled get() = plugin.bridgeConfig.debug

    fun logDebug(message: String) = plugin.logger.info("[debug] $message")

    fun start() = transport.start()

    fun stop() {
        transport.stop()
        // Clients the transport didn't report as closed are removed here too, which leaves
        // webActiveSessions at 0.
        clients.keys.forEach(::onDisconnect)
    }

    fun statusSummary() = transport.statusSummary()

    fun getConnectedWebPlayers(): Map<UUID, String> = clients.values.associate { it.uniqueId to it.name }

    /** A new id for [player]'s web session; a client that connects with it becomes the player's web connection. */
    fun createSessionId(player: Player): UUID = UUID.randomUUID().also { sessionIds[it] = player }

    fun onConnect(sessionId: UUID?, conn: WebClientConnection) {
        // A missing or unknown id closes the client with 4001 and records nothing.
        val player = sessionId?.let { sessionIds[it] } ?: return conn.close(4001, "Unknown or missing session id")
        clients[conn] = player
        // The count is taken after the put, so a second client sets it to 2.
        BridgeMetrics.webActiveSessions.set(clients.size)
    }

    fun onDisconnect(conn: WebClientConnection) {
        clients.remove(conn)
        BridgeMetrics.webActiveSessions.set(clients.size)
    }

    fun onText(conn: WebClientConnection, text: String) {
        val player = clients[conn] ?: return
        // Only the exact trimmed lowercase commands switch state. Any other text is only logged,
        // and only while debug is on.
        val state = when (text.trim()) {
            "mic on" -> Message.mic_state_on
            "mic off" -> Message.mic_state_off
            else -> {
                if (isDebugEnabled) logDebug("Text from ${player.name}'s web client: $text")
                return
            }
        }
        // The action bar is sent through the player's entity scheduler, not on the transport's
        // thread.
        SchedulerUtil.entity(plugin, player) {
            Message.mic_toggled.replaceRaw("{state}" to state.asString()).sendActionBar(player)
        }
    }

    fun onBinary(conn: WebClientConnection, data: ByteArray) {
        // Binary from a connection that never matched a session is ignored.
        clients[conn]?.let { plugin.audioRelay.onWebFrame(it, data) }
    }

    /** Sends a game speaker's frame to every other web client as `[16-byte speaker UUID][frame]`. */
    fun sendFrame(speaker: UUID, frame: ByteArray) {
        // The speaker's own web clients don't get their voice back. For example, with clients for
        // bob and eve, bob's frame goes only to eve.
        val targets = clients.filterValues { it.uniqueId != speaker }.keys
        if (targets.isEmpty()) return
        // The header is the UUID as two big-endian longs, most significant first, so a 40-byte
        // frame becomes 56 bytes.
        val data = ByteBuffer.allocate(16 + frame.size)
            .putLong(speaker.mostSignificantBits).putLong(speaker.leastSignificantBits).put(frame).array()
        // Counts are per recipient. Three targets add 3 to one counter or the other.
        val (sent, dropped) = transport.sendBinaryBatch(targets, data)
        BridgeMetrics.gameToWebFrames.addAndGet(sent.toLong())
        BridgeMetrics.droppedFrames.addAndGet(dropped.toLong())
    }
}
