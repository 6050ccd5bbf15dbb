// Stand-in for a server: the example server. It loads the plug-in that plugin.yml names, with the data folder
// run/, and takes lines on standard input (see the README). It prints what each sender receives and what each
// player hears. SVC and PV are present.
package example

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.md_5.bungee.api.ChatMessageType
import net.md_5.bungee.api.chat.BaseComponent
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import voicemod.PlasmoVoice
import voicemod.SimpleVoiceChat
import voicemod.VoiceModServer

object ExampleServer {
    /** Every printed line, and every frame a player heard, for tests to read. */
    val output = LinkedBlockingQueue<String>()
    val heard = LinkedBlockingQueue<ByteArray>()
    val console = Console("console")
    private val players = ConcurrentHashMap<String, ExamplePlayer>()
    private val mods = mapOf("svc" to SimpleVoiceChat, "pv" to PlasmoVoice)
    lateinit var plugin: JavaPlugin

    init {
        mods.forEach { (tag, mod) ->
            mod.onPlay = { to, speaker, frame ->
                val name = players.values.find { it.uniqueId == speaker }?.name ?: speaker
                print("[${to.name} hears $name over $tag] ${frame.size} bytes")
                heard += frame
            }
        }
    }

    fun print(line: String) {
        println(line)
        output += line
    }

    fun player(name: String): ExamplePlayer = players.computeIfAbsent(name, ::ExamplePlayer)

    fun enable(dataFolder: File) {
        val description = YamlConfiguration.loadConfiguration(javaClass.classLoader.getResourceAsStream("plugin.yml")!!.reader())
        plugin = Class.forName(description.getString("main")).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.dataFolder = dataFolder
        (description.get("commands") as Map<*, *>).keys.forEach { plugin.commands["$it"] = PluginCommand() }
        plugin.onEnable()
    }

    fun input(line: String) {
        val words = line.trim().split(" ")
        when (words[0]) {
            "tab" -> dispatch(console, line.substringAfter(" "), tab = true)
            "join" -> mod(words[2]).connect(player(words[1]))
            "leave" -> mod(words[2]).disconnect(player(words[1]))
            "speak" -> mods.values.any { it.speak(player(words[1]), tone()) }
            else -> if (line.startsWith("/")) dispatch(console, line) else dispatch(player(words[0]), line.substringAfter(" "))
        }
    }

    private fun mod(tag: String): VoiceModServer = mods[tag] ?: error("Unknown mod $tag: svc or pv")

    private fun dispatch(sender: CommandSender, line: String, tab: Boolean = false) {
        val words = line.removePrefix("/").split(" ")
        val command = plugin.getCommand(words[0]) ?: return print("Unknown command: ${words[0]}")
        val args = words.drop(1).toTypedArray()
        if (tab) print("[tab] ${command.tabCompleter?.onTabComplete(sender, command, words[0], args)}")
        else command.executor?.onCommand(sender, command, words[0], args)
    }

    /** One Opus frame of 48 kHz mono and 20 ms: a 440 Hz tone. */
    fun tone(): ByteArray {
        val pcm = ShortArray(960) { (sin(it * 2 * PI * 440 / 48000) * 8000).toInt().toShort() }
        val out = ByteArray(1275)
        return out.copyOf(OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP).encode(pcm, 0, 960, out, 0, out.size))
    }
}

/** The console has every permission, as on a real server; players have none. */
open class Console(override val name: String) : CommandSender {
    override fun hasPermission(name: String) = this !is Player
    override fun sendMessage(message: String) = ExampleServer.print("[$name] ${message.replace(Regex("§."), "")}")
    override fun sendMessage(message: Component) = sendMessage(LegacyComponentSerializer.legacySection().serialize(message))
    override fun sendActionBar(message: Component) = actionBar(LegacyComponentSerializer.legacySection().serialize(message))
    fun actionBar(text: String) = ExampleServer.print("[$name action bar] ${text.replace(Regex("§."), "")}")
}

class ExamplePlayer(name: String) : Console(name), Player {
    override val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
    /**
     * Always true here, whereas on a real server isValid turns false once the player quits or
     * dies.
     */
    override val isValid get() = true
    override val scheduler get() = Bukkit.getGlobalRegionScheduler()

    override fun spigot() = object : Player.Spigot {
        override fun sendMessage(vararg components: BaseComponent) = sendMessage(BaseComponent.toPlainText(*components))
        // The position is ignored and the text always goes to the action bar, whereas Spigot shows
        // it in chat, as a system message or in the action bar as the type says.
        override fun sendMessage(position: ChatMessageType, vararg components: BaseComponent) =
            actionBar(BaseComponent.toPlainText(*components))
    }
}

fun main() {
    ExampleServer.enable(File("run"))
    generateSequence(::readLine).forEach { runCatching { ExampleServer.input(it) }.onFailure { it.printStackTrace() } }
    ExampleServer.plugin.onDisable()
    exitProcess(0)
}
