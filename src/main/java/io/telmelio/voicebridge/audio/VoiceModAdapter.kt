package io.telmelio.voicebridge.audio

import io.telmelio.voicebridge.session.ModType
import java.util.UUID
import org.bukkit.entity.Player
import voicemod.PlasmoVoice
import voicemod.SimpleVoiceChat
import voicemod.VoiceModListener
import voicemod.VoiceModServer

/**
 * Hooks one voice-chat mod: its players' connections go to the sessions and their microphone frames to the
 * relay, and the relay's frames are played to the mod's players.
 */
abstract class VoiceModAdapter(
    private val relay: AudioRelay,
    val modType: ModType,
    private val mod: VoiceModServer,
) : VoiceModListener {

    /** Set once the mod has handed over its API. */
    @Volatile private var api: VoiceModServer? = null

    init {
        mod.register(this)
    }

    fun isApiReady() = api != null

    fun unregister() {
        mod.unregister(this)
        api = null
    }

    override fun onApiReady(api: VoiceModServer) {
        this.api = api
    }

    override fun onConnected(player: Player) = relay.plugin.sessionManager.connect(player, modType)

    override fun onDisconnected(player: Player) = relay.plugin.sessionManager.disconnect(player, modType)

    override fun onMicrophone(player: Player, frame: ByteArray) = relay.onGameFrame(player, this, frame)

    /** Plays [frame] to the mod's players around [speaker]; returns how many got it, or null when the API isn't ready. */
    fun playAround(speaker: UUID, frame: ByteArray): Int? {
        val api = api ?: return null
        val targets = api.playersAround(speaker)
        targets.forEach { api.play(it, speaker, frame) }
        return targets.size
    }
}

/** Registers with SVC's server API as a voice chat plug-in. */
class SvcAdapter(relay: AudioRelay) : VoiceModAdapter(relay, ModType.SIMPLE_VOICE_CHAT, SimpleVoiceChat)

/** Loads into PV as an addon. */
class PvAdapter(relay: AudioRelay) : VoiceModAdapter(relay, ModType.PLASMO_VOICE, PlasmoVoice)
