// Stand-in for Bukkit's entities, with Folia's entity scheduler and Spigot's BungeeCord chat.
package org.bukkit.entity

import java.util.UUID
import net.md_5.bungee.api.ChatMessageType
import net.md_5.bungee.api.chat.BaseComponent
import org.bukkit.command.CommandSender
import org.bukkit.scheduler.BukkitScheduler

interface Entity {
    val uniqueId: UUID
    val isValid: Boolean
    val scheduler: BukkitScheduler
}

interface Player : Entity, CommandSender {
    fun spigot(): Spigot

    interface Spigot {
        fun sendMessage(vararg components: BaseComponent)
        fun sendMessage(position: ChatMessageType, vararg components: BaseComponent)
    }
}
