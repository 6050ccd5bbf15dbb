// Stand-in for Bukkit's command API, with Paper's Audience methods on senders (from adventure-api).
package org.bukkit.command

import net.kyori.adventure.audience.Audience

interface CommandSender : Audience {
    val name: String
    fun sendMessage(message: String)
    fun hasPermission(name: String): Boolean
}

fun interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

fun interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, label: String, args: Array<out String>): List<String>?
}

/**
 * Unlike Bukkit's Command, this carries no name, label, aliases or permission.
 */
open class Command

class PluginCommand : Command() {
    var executor: CommandExecutor? = null
    var tabCompleter: TabCompleter? = null
}
