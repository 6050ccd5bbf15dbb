/*
 * Works out once, when the object is first loaded, which server APIs are present by probing for
 * marker classes. It then sends chat and action-bar messages through the native Adventure methods
 * on Paper. On other servers it round-trips the component through JSON into BungeeCord chat
 * components, or into legacy section-coded text. SchedulerUtil reads isFolia to choose its
 * backend.
 */
package io.telmelio.voicebridge.util

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.md_5.bungee.api.ChatMessageType
import net.md_5.bungee.chat.ComponentSerializer

import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object PlatformUtil {

    /**
     * Class.forName throws when the class is absent, and catching Throwable also turns linkage
     * errors into false.
     */
    val isPaper: Boolean = try {
        Class.forName("com.destroystokyo.paper.utils.PaperPluginLogger")
        true
    } catch (ignored: Throwable) {
        false
    }

    val isFolia: Boolean = try {
        Class.forName("io.papermc.paper.threadedregions.RegionizedServer")
        true
    } catch (ignored: Throwable) {
        false
    }

    fun sendMessage(sender: CommandSender, component: Component) {
        if (isPaper) {
            sender.sendMessage(component)
            return
        }

        // Spigot players take BaseComponent arrays, so the component is serialized to Gson JSON
        // and parsed back by BungeeCord's serializer. The spread operator passes the resulting
        // array as varargs.
        if (sender is Player) {
            sender.spigot().sendMessage(
                *ComponentSerializer.parse(
                    GsonComponentSerializer.gson().serialize(component)
                )
            )
        } else {
            // Non-player senders such as the console get flat text with section-sign colour codes.
            sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(component))
        }
    }

    fun sendActionBar(player: Player, component: Component) {
        if (isPaper) {
            player.sendActionBar(component)
            return
        }

        // Uses the same JSON round-trip as sendMessage, but targets the action-bar slot.
        player.spigot().sendMessage(
            ChatMessageType.ACTION_BAR,
            *ComponentSerializer.parse(
                GsonComponentSerializer.gson().serialize(component)
            )
        )
    }

    /**
     * Use this flag to decide whether a code-path can reference
     * `org.bukkit.event.player.PlayerInputEvent`.
     */
    val hasPlayerInputEvent: Boolean = try {
        Class.forName("org.bukkit.event.player.PlayerInputEvent")
        true
    } catch (ignored: Throwable) {
        false
    }
}
