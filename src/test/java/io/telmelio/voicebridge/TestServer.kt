/*
 * Provides the shared test harness: a plugin enabled once on the example server in a fresh data
 * folder. Helpers run an input line and return its printed output, wait for a line, poll a
 * condition, read a status counter, rewrite config.yml and reload, fetch a player's /voiceweb link
 * and open WebSocket clients.
 */
package io.telmelio.voicebridge

import example.ExampleServer
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.bukkit.configuration.file.YamlConfiguration
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.jupiter.api.Assertions.assertTrue

// The plug-in as the example server enables it, shared by all tests, driven by the example server's input lines.
val dataFolder = File("target/test-run")
/**
 * The first use wipes the data folder and enables the plugin, and every test after that shares it.
 */
val plugin: VoiceBridgePlugin by lazy {
    dataFolder.deleteRecursively()
    ExampleServer.enable(dataFolder)
    ExampleServer.plugin as VoiceBridgePlugin
}

/** Runs one input line and returns what was printed meanwhile. */
fun input(line: String): List<String> {
    // Touching plugin starts it first, so its start-up output is cleared before the line runs.
    plugin
    ExampleServer.output.clear()
    ExampleServer.input(line)
    return ExampleServer.output.toList()
}

/**
 * Each poll waits up to 5 s. A timeout yields null, which ends the sequence and makes first throw.
 */
fun await(text: String): String =
    generateSequence { ExampleServer.output.poll(5, TimeUnit.SECONDS) }.first { text in it }

/**
 * The check is tried up to 50 times 100 ms apart, about 5 s in all.
 */
fun eventually(check: () -> Boolean) = assertTrue((1..50).any { check().also { if (!it) Thread.sleep(100) } })

/**
 * For example, "svc_to_pv: 12" in the status output gives 12. A missing name makes the !! throw.
 */
fun counter(name: String) = Regex("$name: (\\d+)").find(input("/voicebridge status").joinToString())!!.groupValues[1].toLong()

fun players() = input("/voicebridge players").joinToString()

/** Writes settings into config.yml, then runs /voicebridge reload. */
fun reload(vararg settings: Pair<String, Any>): List<String> {
    val file = File(plugin.dataFolder, "config.yml")
    // Only the given keys are set; the rest of the file stays.
    YamlConfiguration.loadConfiguration(file).apply { settings.forEach { set(it.first, it.second) } }.save(file)
    return input("/voicebridge reload")
}

/**
 * The extra settings are set after the defaults, so a given "web.port" replaces 18765.
 */
fun webOn(vararg settings: Pair<String, Any>) = reload(
    "web.enabled" to true, "web.mode" to "self-hosted", "web.host" to "localhost", "web.port" to 18765,
    "web.link" to "ws://localhost:18765/?id={uuid}", *settings,
)

fun link(player: String) = Regex("ws://\\S+").find(input("$player /voiceweb").joinToString())!!.value

fun connect(url: String): Client {
    // A client that failed to connect is dropped, and another is tried 100 ms later.
    repeat(50) { Client(url).let { if (it.isOpen) return it }; Thread.sleep(100) }
    error("Cannot connect to $url")
}

class Client(url: String) : WebSocketClient(URI(url)) {
    val received = LinkedBlockingQueue<ByteArray>()
    val closeReason = CompletableFuture<String>()

    init {
        // The constructor blocks until the handshake succeeds or fails, so isOpen can be checked
        // right after construction.
        connectBlocking()
    }

    override fun onOpen(handshake: ServerHandshake) {}
    override fun onMessage(message: String) {}
    override fun onMessage(bytes: ByteBuffer) {
        received += ByteArray(bytes.remaining()).also { bytes.get(it) }
    }
    override fun onClose(code: Int, reason: String, remote: Boolean) {
        closeReason.complete(reason)
    }
    override fun onError(ex: Exception) {}
}
