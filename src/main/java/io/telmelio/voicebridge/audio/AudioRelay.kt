/*
 * Relays voice frames between the two game mods and the web. Each frame is first prepared, which
 * means it passes through unchanged under passthrough or is decoded and re-encoded with the
 * speaker's own Opus codec pair. A game frame is played to players around the speaker on the other
 * mod and is also sent to web clients. A web frame is played on both mods. play adds the number of
 * listeners reached to the given counter, or counts one dropped frame when the target mod's API
 * isn't ready.
 */
package io.telmelio.voicebridge.audio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.telmelio.voicebridge.BridgeMetrics
import io.telmelio.voicebridge.VoiceBridgePlugin
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.bukkit.entity.Player

/**
 * Carries voice between SVC, PV and the web. A frame is one Opus frame of 48 kHz mono and 20 ms. Without
 * passthrough, each frame is decoded and encoded again, with one codec state per speaker.
 */
class AudioRelay(val plugin: VoiceBridgePlugin) {
    /**
     * Each adapter exists only when its mod's class can be loaded. Either one may be null, and
     * play skips a null target.
     */
    val svcAdapter = if (isPresent("voicemod.SimpleVoiceChat")) SvcAdapter(this) else null
    val pvAdapter = if (isPresent("voicemod.PlasmoVoice")) PvAdapter(this) else null
    private val codecs = ConcurrentHashMap<UUID, Codec>()

    fun stop() = listOfNotNull(svcAdapter, pvAdapter).forEach { it.unregister() }

    fun onGameFrame(speaker: Player, source: VoiceModAdapter, input: ByteArray) {
        // prepare returns null when transcoding fails, and the frame is then dropped before any
        // delivery.
        val frame = prepare(speaker.uniqueId, input) ?: return
        // A dual-mod speaker's voice already reaches both mods.
        if (plugin.sessionManager.getSession(speaker.uniqueId)?.isDualMod != true) {
            // A frame from SVC goes to PV. Any other source, meaning PV, goes to SVC.
            if (source === svcAdapter) play(pvAdapter, speaker.uniqueId, frame, BridgeMetrics.svcToPlasmoFrames)
            else play(svcAdapter, speaker.uniqueId, frame, BridgeMetrics.plasmoToSvcFrames)
        }
        plugin.webAdapter?.sendFrame(speaker.uniqueId, frame)
    }

    fun onWebFrame(speaker: Player, input: ByteArray) {
        val frame = prepare(speaker.uniqueId, input) ?: return
        // Both deliveries count in webToGameFrames. For example, two SVC listeners and one PV
        // listener add 3.
        play(svcAdapter, speaker.uniqueId, frame, BridgeMetrics.webToGameFrames)
        play(pvAdapter, speaker.uniqueId, frame, BridgeMetrics.webToGameFrames)
    }

    private fun play(target: VoiceModAdapter?, speaker: UUID, frame: ByteArray, counter: AtomicLong) {
        if (target == null) return
        val played = target.playAround(speaker, frame)
        // A mod that is ready but has no players around the speaker returns 0, so nothing is
        // counted as sent or dropped.
        if (played == null) BridgeMetrics.droppedFrames.incrementAndGet() else counter.addAndGet(played.toLong())
    }

    private fun prepare(speaker: UUID, frame: ByteArray): ByteArray? {
        if (plugin.bridgeConfig.passthrough) return frame
        return try {
            // A speaker keeps one Codec for every frame, because Opus decoding and encoding carry
            // state from one frame to the next. The lock stops the game path and the web path from
            // using the same speaker's codec at once.
            val codec = codecs.computeIfAbsent(speaker) { Codec() }
            synchronized(codec) { codec.transcode(frame) }.also { BridgeMetrics.transcodingCount.incrementAndGet() }
        } catch (e: Exception) {
            BridgeMetrics.droppedFrames.incrementAndGet()
            if (plugin.bridgeConfig.debug) plugin.logger.info("[debug] Dropped a frame that could not be transcoded: ${e.message}")
            null
        }
    }

    private class Codec {
        private val decoder = OpusDecoder(SAMPLE_RATE, 1)
        private val encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP)

        fun transcode(frame: ByteArray): ByteArray {
            val pcm = ShortArray(FRAME_SAMPLES)
            // Decoding writes up to FRAME_SAMPLES, which is 48000 / 50 = 960 samples, or 20 ms.
            // Only the returned sample count is re-encoded.
            val samples = decoder.decode(frame, 0, frame.size, pcm, 0, FRAME_SAMPLES, false)
            val out = ByteArray(MAX_FRAME_BYTES)
            // encode returns the number of bytes it wrote, so copyOf trims the 1275-byte buffer to
            // the packet. For example, a 60-byte result gives a 60-byte frame.
            return out.copyOf(encoder.encode(pcm, 0, samples, out, 0, out.size))
        }
    }

    companion object {
        private const val SAMPLE_RATE = 48000
        private const val FRAME_SAMPLES = SAMPLE_RATE / 50
        private const val MAX_FRAME_BYTES = 1275

        /**
         * A class that cannot be found makes forName throw, and runCatching turns that into false.
         */
        private fun isPresent(className: String) = runCatching { Class.forName(className) }.isSuccess
    }
}
