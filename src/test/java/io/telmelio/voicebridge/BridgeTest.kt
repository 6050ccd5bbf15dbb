/*
 * Runs the bridge end to end through the example server's input lines. Players join mods and speak
 * a fixed tone, and the tests check the printed "hears" lines and the /voicebridge status
 * counters. They cover crossing between SVC, PV and a web client, passthrough against transcoding,
 * drops while a mod's API isn't ready, dual-mod speakers, and session states. The plugin is
 * shared, so each test leaves its players and settings as it found them.
 */
package io.telmelio.voicebridge

import example.ExampleServer
import io.github.jaredmdobson.concentus.OpusDecoder
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import voicemod.PlasmoVoice

class BridgeTest {
    /** Speaks for [player] and checks that each frame heard over [mod] is counted in [counter]. */
    private fun speak(player: String, mod: String, counter: String): List<String> {
        val before = counter(counter)
        // A line counts only when it ends with the speaker, the mod and the tone's byte size. The
        // counter must then rise by exactly one per such line, meaning one per listener.
        val heard = input("speak $player").filter { it.endsWith("$player over $mod] ${ExampleServer.tone().size} bytes") }
        assertEquals(before + heard.size, counter(counter))
        return heard
    }

    @Test
    fun `frames cross between SVC, PV and the web`() {
        listOf("join bob svc", "join carol pv", "join dave svc").forEach(::input)
        // bob is on SVC, so only carol on PV hears him; dave is on the same mod.
        assertTrue(speak("bob", "pv", "svc_to_pv").any { it.startsWith("[carol hears") })
        val carolHeard = speak("carol", "svc", "pv_to_svc")
        // carol's PV frame reaches both SVC players.
        assertTrue(listOf("bob", "dave").all { name -> carolHeard.any { it.startsWith("[$name hears") } })
        webOn()
        val eve = connect(link("eve"))
        // The web client is registered on the transport's thread, so the count is polled.
        eventually { counter("web_sessions") == 1L }
        val toWeb = counter("game_to_web")
        input("speak bob")
        val frame = ByteBuffer.wrap(eve.received.poll(5, TimeUnit.SECONDS))
        // A web frame starts with the speaker's UUID as two longs, followed by the unchanged tone
        // under passthrough.
        assertEquals(ExampleServer.player("bob").uniqueId, UUID(frame.long, frame.long))
        assertArrayEquals(ExampleServer.tone(), ByteArray(frame.remaining()).also { frame.get(it) })
        // eve is the only web client, so bob's one frame adds exactly 1.
        assertEquals(toWeb + 1, counter("game_to_web"))
        val toGame = counter("web_to_game")
        eve.send(ExampleServer.tone())
        await("[bob hears eve over svc]")
        await("[carol hears eve over pv]")
        // eve's frame reaches bob and dave on SVC and carol on PV, which is at least 3 deliveries.
        assertTrue(counter("web_to_game") >= toGame + 3)
        reload("web.enabled" to false)
        listOf("leave bob svc", "leave carol pv", "leave dave svc").forEach(::input)
    }

    @Test
    fun `passthrough keeps each frame, and transcoding makes one that decodes`() {
        listOf("join uma svc", "join vic pv").forEach(::input)
        ExampleServer.heard.clear()
        input("speak uma")
        // Under passthrough every heard frame is byte-for-byte the tone.
        assertTrue(ExampleServer.heard.isNotEmpty() && ExampleServer.heard.all { it.contentEquals(ExampleServer.tone()) })
        reload("passthrough" to false)
        val transcoded = counter("transcoded")
        ExampleServer.heard.clear()
        input("speak uma")
        // One spoken frame is transcoded once, however many players hear it.
        assertEquals(transcoded + 1, counter("transcoded"))
        val frame = ExampleServer.heard.first()
        // 960 decoded samples make one 20 ms frame at 48 kHz, which shows the re-encoded frame is
        // valid Opus.
        assertEquals(960, OpusDecoder(48000, 1).decode(frame, 0, frame.size, ShortArray(960), 0, 960, false))
        reload("passthrough" to true)
        listOf("leave uma svc", "leave vic pv").forEach(::input)
    }

    @Test
    fun `a frame for a mod whose API isn't ready is dropped, and a dual-mod speaker isn't copied across`() {
        listOf("join wes svc", "join xena pv").forEach(::input)
        val pvAdapter = plugin.audioRelay.pvAdapter!!
        pvAdapter.unregister()
        val dropped = counter("dropped")
        // With the PV API cleared, wes's SVC frame reaches no one and counts as one dropped frame.
        assertTrue(input("speak wes").isEmpty())
        assertEquals(dropped + 1, counter("dropped"))
        PlasmoVoice.register(pvAdapter)
        input("join wes pv")
        // Once wes is on both mods he is dual-mod, so his frame is not copied across and nothing
        // is printed.
        assertTrue(input("speak wes").isEmpty())
        listOf("leave wes svc", "leave wes pv", "leave xena pv").forEach(::input)
    }

    @Test
    fun `a session follows the mods its player is on`() {
        val active = counter("active_sessions")
        input("join yara pv")
        assertEquals(active + 1, counter("active_sessions"))
        assertTrue("yara [pv] active" in players())
        input("join yara svc")
        // While on both mods the session shows as dual.
        assertTrue("yara [dual] active" in players())
        input("leave yara pv")
        input("leave yara svc")
        // After leaving both mods the session stays listed as inactive, with its first mod tag.
        assertTrue("yara [pv] inactive" in players())
        assertEquals(active, counter("active_sessions"))
        input("join yara svc")
        // Rejoining through SVC keeps the pv tag, because the session keeps the mod type of its
        // first connect.
        assertTrue("yara [pv] active" in players())
        input("leave yara svc")
    }
}
