/*
 * Tests the /voicebridge command and the plugin lifecycle through console and player input lines.
 * It covers files and hooks after enable, that disable ends web and scheduled tasks, permission
 * before parsing, the status lines, the players list, each reload outcome, debug argument parsing
 * and tab completion by position. Expected text is the en_US messages.
 */
package io.telmelio.voicebridge

import io.telmelio.voicebridge.util.SchedulerUtil
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CommandTest {
    /**
     * This is the first line of the help output.
     */
    private val help = "[console] VoiceBridge commands:"

    @Test
    fun `start writes its files and hooks in, stop ends the transport and the tasks`() {
        webOn()
        assertTrue(File(dataFolder, "config.yml").isFile && File(dataFolder, "lang/en_US.yml").isFile)
        val ticks = AtomicInteger()
        // The repeating async task starts before the disable. After a 100 ms settle, its tick
        // count must stay still for 200 ms more.
        SchedulerUtil.asyncTimer(plugin, 1, 1) { ticks.incrementAndGet() }
        plugin.onDisable()
        assertNull(plugin.webAdapter)
        // After disable, nothing accepts connections on the self-hosted port.
        assertFalse(Client("ws://localhost:18765/").isOpen)
        Thread.sleep(100)
        val stopped = ticks.get()
        Thread.sleep(200)
        assertEquals(stopped, ticks.get())
        // Re-enabling the same plugin object must rebuild web and re-hook the mods.
        plugin.onEnable()
        assertTrue(plugin.webAdapter!!.transport.isRunning && plugin.audioRelay.svcAdapter!!.isApiReady())
        // The console has permission, so a bare /voicebridge prints the help.
        assertTrue(input("/voicebridge")[0] == help && "No players are on the bridge." in players())
        reload("web.enabled" to false)
    }

    @Test
    fun `permission comes before parsing, and unknown subcommands show help`() {
        for (line in listOf("alice /voicebridge", "alice /voicebridge status", "alice /voicebridge bogus")) {
            // alice lacks permission, so even an unknown subcommand gets the denial rather than
            // the help.
            assertEquals(listOf("[alice] You don't have permission to do that."), input(line))
        }
        assertEquals(5, input("/voicebridge").size)
        // An unknown subcommand, in any case, prints the same five help lines.
        assertEquals(input("/voicebridge"), input("/voicebridge BoGuS"))
    }

    @Test
    fun `status shows the counters, the mods, debug, passthrough and the web`() {
        reload("web.enabled" to false)
        // Subcommand names are matched regardless of case.
        val status = input("/voicebridge STATUS")
        assertEquals("[console] SVC API: ready, PV addon: ready", status[1])
        assertTrue(status.any { it.startsWith("[console] svc_to_pv: ") } && "[console] debug: off, passthrough: true" in status)
        assertEquals("[console] web: disabled", status.last())
        webOn()
        assertEquals("[console] web: self-hosted (localhost:18765)", input("/voicebridge status").last())
        reload("web.enabled" to false)
    }

    @Test
    fun `players lists tags and states`() {
        input("join lena svc")
        input("join mia pv")
        input("join mia svc")
        input("leave lena svc")
        val players = players()
        assertTrue("lena [svc] inactive" in players && "mia [dual] active" in players, players)
    }

    @Test
    fun `reload keeps, restarts or stops web, and reports failure`() {
        reload("web.enabled" to false)
        assertEquals(listOf("[console] VoiceBridge reloaded."), input("/voicebridge reload"))
        // The settings go from null to a list, so web restarts.
        assertEquals(listOf("[console] VoiceBridge reloaded; the web transport restarted: self-hosted (localhost:18765)"), webOn())
        // The same settings again leave the running transport alone.
        assertEquals(listOf("[console] VoiceBridge reloaded."), webOn())
        // Only the port differs, which is enough to restart on 18768.
        assertEquals(listOf("[console] VoiceBridge reloaded; the web transport restarted: self-hosted (localhost:18768)"), webOn("web.port" to 18768))
        // A client with no session id is closed with a non-empty reason.
        assertTrue(connect("ws://localhost:18768/").closeReason.get().isNotEmpty())
        assertEquals(listOf("[console] VoiceBridge reloaded; web stopped."), reload("web.enabled" to false))
        val config = File(dataFolder, "config.yml")
        val saved = config.readText()
        // Broken YAML makes the reload fail with a message. The saved text is restored afterwards.
        config.writeText("web: [")
        assertEquals(listOf("[console] Reload failed; see the console."), input("/voicebridge reload"))
        config.writeText(saved)
        // Every web client is gone by the end.
        assertEquals(0L, counter("web_sessions"))
    }

    @Test
    fun `debug takes on, off, true and false, and flips otherwise`() {
        // Traced in order: on gives on, TRUE gives on, an empty value flips to off, xyz flips to
        // on, false gives off, off gives off.
        for ((value, state) in listOf("on" to "on", "TRUE" to "on", "" to "off", "xyz" to "on", "false" to "off", "off" to "off")) {
            assertEquals(listOf("[console] Debug is $state."), input("/voicebridge debug $value".trim()))
        }
    }

    @Test
    fun `tab completion goes by position`() {
        // The trailing space makes the first argument empty, so all four subcommands match.
        assertEquals(listOf("[tab] [status, players, reload, debug]"), input("tab /voicebridge "))
        // Prefixes match regardless of case.
        assertEquals(listOf("[tab] [debug]"), input("tab /voicebridge DE"))
        assertEquals(listOf("[tab] [on, off]"), input("tab /voicebridge debug "))
        // Only "off" starts with "of".
        assertEquals(listOf("[tab] [off]"), input("tab /voicebridge Debug of"))
        assertEquals(listOf("[tab] []"), input("tab /voicebridge status "))
        // status takes no argument, and debug takes only one.
        assertEquals(listOf("[tab] []"), input("tab /voicebridge debug on x"))
    }
}
