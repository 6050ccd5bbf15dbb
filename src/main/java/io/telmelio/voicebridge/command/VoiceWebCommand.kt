/*
 * Answers /voiceweb by checking, in order, that the sender is a player, that web is configured,
 * and that the transport is running. Each failed check sends one message. Otherwise it registers a
 * fresh session id for the player and sends them the link built from that id. The command is
 * always reported as handled.
 */
package io.telmelio.voicebridge.command

import io.telmelio.voicebridge.VoiceBridgePlugin
import io.telmelio.voicebridge.config.Message
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/** /voiceweb: gives a player the link to their web voice session. */
class VoiceWebCommand(private val plugin: VoiceBridgePlugin) : CommandExecutor {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        val webAdapter = plugin.webAdapter
        when {
            sender !is Player -> Message.player_only.send(sender)
            webAdapter == null -> Message.web_disabled.send(sender)
            !webAdapter.transport.isRunning -> Message.web_not_connected.send(sender)
            else -> {
                val link = webAdapter.transport.buildSessionLink(webAdapter.createSessionId(sender)).orEmpty()
                Message.web_link.replaceUrl("{url}", link).send(sender)
            }
        }
        return true
    }
}
