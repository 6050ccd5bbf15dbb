/*
 * Tests the platform helpers. Message placeholders are escaped except in replaceRaw and
 * replaceUrl. An unknown language falls back to en_US, and an existing lang file gains missing
 * keys while keeping its own values. Each SchedulerUtil entry point runs its task.
 */
package io.telmelio.voicebridge

import example.ExampleServer
import io.telmelio.voicebridge.config.Message
import io.telmelio.voicebridge.util.SchedulerUtil
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PlatformTest {
    @Test
    fun `values are escaped except in replaceRaw and replaceUrl`() {
        // input forces the shared plugin to start before Message is used.
        input("/voicebridge")
        ExampleServer.output.clear()
        Message.Sender(listOf("{v} {r} {u}")).replace("{v}" to "<red>a")
            .replaceRaw("{r}" to "<bold>b").replaceUrl("{u}", "http://x/?q='<c>").send(ExampleServer.player("nina"))
        // "<red>a" is printed literally, <bold> is applied as formatting so it drops out of plain
        // output, and the URL's quote and angle bracket are percent-encoded.
        assertEquals("[nina] <red>a b http://x/?q=%27%3Cc%3E", ExampleServer.output.single())
    }

    @Test
    fun `an unknown language falls back to en_US, and an existing file gains the new keys`() {
        val logged = mutableListOf<String>()
        plugin.logger.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        })
        val lang = File(dataFolder, "lang/en_US.yml")
        lang.writeText("help: \"<gold>My help\"\n")
        // An unknown language is logged once and must not create a file for it.
        reload("lang" to "xx_XX")
        assertEquals(listOf("Language file for lang xx_XX is not found. Using en_US instead"), logged)
        assertFalse(File(dataFolder, "lang/xx_XX.yml").exists())
        // The file's own help text stays.
        assertEquals(listOf("[console] My help"), input("/voicebridge"))
        // Quotes and <gray> are stripped because the merged value may be quoted or tagged.
        assertTrue("players_empty: No players are on the bridge." in lang.readText().replace("'", "").replace("<gray>", ""))
        lang.delete()
        reload("lang" to "en_US")
    }

    @Test
    fun `tasks run through the platform's schedulers`() {
        val ran = LinkedBlockingQueue<String>()
        val player = ExampleServer.player("olga")
        SchedulerUtil.sync(plugin) { ran += "sync" }
        SchedulerUtil.syncDelayed(plugin, 1) { ran += "syncDelayed" }
        SchedulerUtil.async(plugin, 1) { ran += "async" }
        SchedulerUtil.entity(plugin, player) { ran += "entity" }
        // The entity timer's task returns false. The test expects it to run once, with five names
        // in all and nothing more after 200 ms.
        SchedulerUtil.scheduler.entityTimer(plugin, player, 1, 1) { ran += "entityTimer"; false }
        val names = List(5) { ran.poll(2, TimeUnit.SECONDS) }.toSet()
        assertEquals(setOf("sync", "syncDelayed", "async", "entity", "entityTimer"), names)
        Thread.sleep(200)
        assertTrue(ran.isEmpty())
    }
}
