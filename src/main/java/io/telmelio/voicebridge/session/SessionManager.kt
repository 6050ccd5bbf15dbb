/*
 * Keeps one session per player UUID. It adds or removes a mod in the session's set as that mod
 * reports a connect or disconnect, and after every change it recounts the sessions with at least
 * one mod into activeSessions. A disconnect only empties the set, so a rejoining player keeps the
 * first mod type.
 */
package io.telmelio.voicebridge.session

import io.telmelio.voicebridge.BridgeMetrics
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.entity.Player

class SessionManager {
    private val sessions = ConcurrentHashMap<UUID, BridgeSession>()

    init {
        // The counter outlives a disable, and a new manager starts with no sessions.
        countActive()
    }

    fun getAllSessions(): Collection<BridgeSession> = sessions.values

    fun getSession(uuid: UUID) = sessions[uuid]

    fun connect(player: Player, mod: ModType) {
        sessions.computeIfAbsent(player.uniqueId) { BridgeSession(it, player.name, mod) }.mods += mod
        countActive()
    }

    fun disconnect(player: Player, mod: ModType) {
        sessions[player.uniqueId]?.mods?.remove(mod)
        countActive()
    }

    private fun countActive() = BridgeMetrics.activeSessions.set(sessions.values.count { it.active })
}
