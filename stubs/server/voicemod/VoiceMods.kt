// Stand-ins for the server APIs of the two voice-chat mods, Simple Voice Chat and Plasmo Voice: only what
// voicebridge's adapters call. There are no positions here, so every connected player is around every other.
// Frames that a mod plays go to onPlay, which the example server prints.
package voicemod

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.bukkit.entity.Player

/** What a mod hands to a registered plug-in or addon. */
interface VoiceModListener {
    fun onApiReady(api: VoiceModServer)
    fun onConnected(player: Player)
    fun onDisconnected(player: Player)
    fun onMicrophone(player: Player, frame: ByteArray)
}

open class VoiceModServer {
    private val listeners = CopyOnWriteArrayList<VoiceModListener>()
    private val players = ConcurrentHashMap<UUID, Player>()
    var onPlay: (to: Player, speaker: UUID, frame: ByteArray) -> Unit = { _, _, _ -> }

    fun register(listener: VoiceModListener) {
        listeners += listener
        listener.onApiReady(this)
    }

    fun unregister(listener: VoiceModListener) = listeners.remove(listener)

    fun playersAround(speaker: UUID) = players.values.filter { it.uniqueId != speaker }

    fun play(to: Player, speaker: UUID, frame: ByteArray) = onPlay(to, speaker, frame)

    // The mod's side: a player's client connects, leaves, or sends a microphone frame.
    fun connect(player: Player) {
        players[player.uniqueId] = player
        listeners.forEach { it.onConnected(player) }
    }

    fun disconnect(player: Player) {
        if (players.remove(player.uniqueId) != null) listeners.forEach { it.onDisconnected(player) }
    }

    fun speak(player: Player, frame: ByteArray): Boolean {
        if (!players.containsKey(player.uniqueId)) return false
        listeners.forEach { it.onMicrophone(player, frame) }
        return true
    }
}

object SimpleVoiceChat : VoiceModServer()

object PlasmoVoice : VoiceModServer()
