package io.telmelio.voicebridge

import io.telmelio.voicebridge.TestServer.counter
import io.telmelio.voicebridge.TestServer.dataFolder
import io.telmelio.voicebridge.TestServer.players
import io.telmelio.voicebridge.TestServer.plugin
import io.telmelio.voicebridge.TestServer.reload
import io.telmelio.voicebridge.TestServer.run
import io.telmelio.voicebridge.TestServer.webOn
import io.telmelio.voicebridge.util.SchedulerUtil
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandTest {
    private val help = "[console] VoiceBridge commands:"

    @Test
    fun `start writes its files and hooks in, stop ends the transport and the tasks`() {
        webOn()
        assertTrue(File(dataFolder, "config.yml").isFile && File(dataFolder, "lang/en_US.yml").isFile)
        val ticks = AtomicInteger()
        SchedulerUtil.asyncTimer(plugin, 1, 1) { ticks.incrementAndGet() }
        plugin.onDisable()
        assertNull(plugin.webAdapter)
        assertFalse(Client("ws://localhost:18765/").isOpen)
        Thread.sleep(100)
        val stopped = ticks.get()
        Thread.sleep(200)
        assertEquals(stopped, ticks.get())
        plugin.onEnable()
        assertTrue(plugin.webAdapter!!.transport.isRunning && plugin.audioRelay.svcAdapter!!.isApiReady())
        assertTrue(run("/voicebridge")[0] == help && "No players are on the bridge." in players())
        reload("web.enabled" to false)
    }

    @Test
    fun `permission comes before parsing, and unknown subcommands show help`() {
        for (line in listOf("alice /voicebridge", "alice /voicebridge status", "alice /voicebridge bogus")) {
            assertEquals(listOf("[alice] You don't have permission to do that."), run(line))
        }
        assertEquals(5, run("/voicebridge").size)
        assertEquals(run("/voicebridge"), run("/voicebridge BoGuS"))
    }

    @Test
    fun `status shows the counters, the mods, debug, passthrough and the web`() {
        reload("web.enabled" to false)
        val status = run("/voicebridge STATUS")
        assertEquals("[console] SVC API: ready, PV addon: ready", status[1])
        assertTrue(status.any { it.startsWith("[console] svc_to_pv: ") } && "[console] debug: off, passthrough: true" in status)
        assertEquals("[console] web: disabled", status.last())
        webOn()
        assertEquals("[console] web: self-hosted (localhost:18765)", run("/voicebridge status").last())
        reload("web.enabled" to false)
    }

    @Test
    fun `players lists tags and states`() {
        run("join lena svc")
        run("join mia pv")
        run("join mia svc")
        run("leave lena svc")
        val players = players()
        assertTrue("lena [svc] inactive" in players && "mia [dual] active" in players, players)
    }

    @Test
    fun `reload keeps, restarts or stops web, and reports failure`() {
        reload("web.enabled" to false)
        assertEquals(listOf("[console] VoiceBridge reloaded."), run("/voicebridge reload"))
        assertEquals(listOf("[console] VoiceBridge reloaded; the web transport restarted: self-hosted (localhost:18765)"), webOn())
        assertEquals(listOf("[console] VoiceBridge reloaded."), webOn())
        assertEquals(listOf("[console] VoiceBridge reloaded; the web transport restarted: self-hosted (localhost:18768)"), webOn("web.port" to 18768))
        assertTrue(TestServer.connect("ws://localhost:18768/").closeReason.get().isNotEmpty())
        assertEquals(listOf("[console] VoiceBridge reloaded; web stopped."), reload("web.enabled" to false))
        val config = File(dataFolder, "config.yml")
        val saved = config.readText()
        config.writeText("web: [")
        assertEquals(listOf("[console] Reload failed; see the console."), run("/voicebridge reload"))
        config.writeText(saved)
        assertEquals(0L, counter("web_sessions"))
    }

    @Test
    fun `debug takes on, off, true and false, and flips otherwise`() {
        val on = listOf("[console] Debug is on.")
        val off = listOf("[console] Debug is off.")
        assertEquals(on, run("/voicebridge debug on"))
        assertEquals(on, run("/voicebridge debug TRUE"))
        assertEquals(off, run("/voicebridge debug"))
        assertEquals(on, run("/voicebridge debug xyz"))
        assertEquals(off, run("/voicebridge debug false"))
        assertEquals(off, run("/voicebridge debug off"))
    }

    @Test
    fun `tab completion goes by position`() {
        assertEquals(listOf("[tab] [status, players, reload, debug]"), run("tab /voicebridge "))
        assertEquals(listOf("[tab] [debug]"), run("tab /voicebridge DE"))
        assertEquals(listOf("[tab] [on, off]"), run("tab /voicebridge debug "))
        assertEquals(listOf("[tab] [off]"), run("tab /voicebridge Debug of"))
        assertEquals(listOf("[tab] []"), run("tab /voicebridge status "))
        assertEquals(listOf("[tab] []"), run("tab /voicebridge debug on x"))
    }
}
