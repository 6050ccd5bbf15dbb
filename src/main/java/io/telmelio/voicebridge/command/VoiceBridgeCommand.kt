/*
 * Implements an admin-only command that reports bridge status, lists connected players, reloads
 * configuration and switches debug mode, and offers tab completion for those subcommands. Both
 * entry points check the same permission first, so users without it get nothing but the denial
 * message or an empty suggestion list. The status and player views read live counters, the session
 * manager and the optional web adapter. They fill message templates by chaining placeholder
 * replacements before sending.
 */
package io.telmelio.voicebridge.command

import io.telmelio.voicebridge.BridgeMetrics
import io.telmelio.voicebridge.VoiceBridgePlugin
import io.telmelio.voicebridge.config.Message
import io.telmelio.voicebridge.session.BridgeSession
import io.telmelio.voicebridge.session.ModType
import java.util.LinkedHashSet
import java.util.UUID
import java.util.logging.Level
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.util.StringUtil

class VoiceBridgeCommand(
    private val plugin: VoiceBridgePlugin
) : CommandExecutor, TabCompleter {

    companion object {
        private const val ADMIN_PERMISSION = "voicebridge.admin"
        private val SUBCOMMANDS = listOf("status", "players", "reload", "debug")
        private val DEBUG_VALUES = listOf("on", "off")
    }

    override fun onCommand(
        sender: CommandSender,
        command: Command,
        label: String,
        args: Array<out String>
    ): Boolean {
        // The permission check runs before argument parsing, so users without it never see help.
        // Returning true stops Bukkit from printing the command's usage text.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            Message.insufficient_permissions.send(sender)
            return true
        }

        if (args.isEmpty()) {
            Message.help.send(sender)
            return true
        }

        // Subcommands match case-insensitively and any unknown word falls back to help. Extra
        // arguments are ignored, except the second one for debug.
        when (args[0].lowercase()) {
            "status" -> showStatus(sender)
            "players" -> showPlayers(sender)
            "reload" -> reloadConfig(sender)
            "debug" -> toggleDebug(sender, args.getOrNull(1))
            else -> Message.help.send(sender)
        }
        return true
    }

    override fun onTabComplete(
        sender: CommandSender,
        command: Command,
        label: String,
        args: Array<out String>
    ): List<String> {
        if (!sender.hasPermission(ADMIN_PERMISSION)) return emptyList()
        // Suggestions filter by case-insensitive prefix: "re" gives reload, and "debug o" gives on
        // and off. Only debug has a second-argument list, and deeper positions get nothing.
        return when (args.size) {
            1 -> SUBCOMMANDS.filter { StringUtil.startsWithIgnoreCase(it, args[0]) }
            2 -> if (args[0].equals("debug", ignoreCase = true)) {
                DEBUG_VALUES.filter { StringUtil.startsWithIgnoreCase(it, args[1]) }
            } else {
                emptyList()
            }
            else -> emptyList()
        }
    }

    private fun showStatus(sender: CommandSender) {
        val debug = plugin.bridgeConfig.debug
        val webAdapter = plugin.webAdapter
        // An absent Simple Voice Chat adapter counts as not ready. The Plasmo side is judged only
        // by whether its adapter exists.
        val svcApi = plugin.audioRelay.svcAdapter?.isApiReady() ?: false
        val pvAddon = plugin.audioRelay.pvAdapter != null

        // Metrics and config values
        val statusSender = Message.status
            .replace(
                "{active_sessions}" to BridgeMetrics.activeSessions.get(),
                "{svc_to_pv_frames}" to BridgeMetrics.svcToPlasmoFrames.get(),
                "{pv_to_svc_frames}" to BridgeMetrics.plasmoToSvcFrames.get(),
                "{dropped_frames}" to BridgeMetrics.droppedFrames.get(),
                "{transcoded_frames}" to BridgeMetrics.transcodingCount.get(),
                "{web_sessions}" to BridgeMetrics.webActiveSessions.get(),
                "{web_to_game_frames}" to BridgeMetrics.webToGameFrames.get(),
                "{game_to_web_frames}" to BridgeMetrics.gameToWebFrames.get(),
                "{passthrough}" to plugin.bridgeConfig.passthrough
            )
            // Texts taken from other messages are inserted raw
            .replaceRaw(
                "{svc_api}" to (if (svcApi) Message.status_ready else Message.status_not_ready).asString(),
                "{pv_addon}" to (if (pvAddon) Message.status_ready else Message.status_not_ready).asString(),
                "{debug}" to (if (debug) Message.status_enabled else Message.status_disabled).asString()
            )

        // The web summary is a plain value, so it goes through replace like the metrics. The
        // disabled text is message text and is inserted raw.
        if (webAdapter != null && plugin.bridgeConfig.webEnabled) {
            statusSender.replace("{web_transport}" to webAdapter.statusSummary())
        } else {
            statusSender.replaceRaw("{web_transport}" to Message.status_web_disabled.asString())
        }

        statusSender.send(sender)
    }

    private fun showPlayers(sender: CommandSender) {
        val sessions = plugin.sessionManager.getAllSessions()
        val webPlayers = plugin.webAdapter?.getConnectedWebPlayers() ?: emptyMap()

        if (sessions.isEmpty() && webPlayers.isEmpty()) {
            Message.players_empty.send(sender)
            return
        }

        // The set unions both sources while keeping order: session players first, then web-only
        // players, with duplicates counted once. For sessions A, B and web players B, C, the count
        // is 3 and the order is A, B, C.
        val sessionMap = sessions.associateBy { it.playerUuid }
        val allUuids = LinkedHashSet<UUID>()
        sessions.forEach { allUuids.add(it.playerUuid) }
        webPlayers.keys.forEach { allUuids.add(it) }

        Message.players_header
            .replace("{count}" to allUuids.size)
            .send(sender)

        for (uuid in allUuids) {
            val session = sessionMap[uuid]
            val isWeb = webPlayers.containsKey(uuid)
            // A session name wins over the web name, and the UUID string is used when neither
            // exists.
            val name = session?.playerName ?: webPlayers[uuid] ?: uuid.toString()
            val tags = buildString {
                session?.let { append(modTag(it)) }
                if (isWeb) append(Message.players_tag_web.asString())
            }
            // A web connection alone marks the player active, even if their game session is
            // inactive or absent.
            val active = (session?.active == true) || isWeb
            val statusIcon = if (active) Message.players_active.asString() else Message.players_inactive.asString()

            Message.players_entry
                .replace("{player}" to name, "{uuid}" to uuid)
                .replaceRaw("{tags}" to tags, "{status}" to statusIcon)
                .send(sender)
        }
    }

    private fun modTag(session: BridgeSession): String {
        // A dual-mod session shows only the dual tag and never also its single mod type. The when
        // below must cover every ModType to compile.
        if (session.isDualMod) return Message.players_tag_dual.asString()
        return when (session.modType) {
            ModType.SIMPLE_VOICE_CHAT -> Message.players_tag_svc.asString()
            ModType.PLASMO_VOICE -> Message.players_tag_pv.asString()
        }
    }

    private fun reloadConfig(sender: CommandSender) {
        try {
            // The return value says whether the web transport was restarted. Together with
            // webEnabled this selects one of three replies: restarted with status, stopped, or
            // plain completion.
            val webRestarted = plugin.reloadBridgeConfig()
            if (webRestarted && plugin.bridgeConfig.webEnabled) {
                val status = plugin.webAdapter?.statusSummary() ?: "unknown"
                Message.reload_complete_web_restarted
                    .replace("{status}" to status)
                    .send(sender)
            } else if (webRestarted) {
                Message.reload_complete_web_stopped.send(sender)
            } else {
                Message.reload_complete.send(sender)
            }
        } catch (ex: Exception) {
            Message.reload_failed.send(sender)
            plugin.logger.log(Level.SEVERE, "Failed to reload Voice Web Bridge config", ex)
        }
    }

    private fun toggleDebug(sender: CommandSender, value: String?) {
        // Explicit on/true or off/false set the state. A missing or unrecognised value flips it,
        // so "debug maybe" with debug on turns it off.
        val newState = when (value?.lowercase()) {
            "on", "true" -> true
            "off", "false" -> false
            else -> !plugin.bridgeConfig.debug
        }

        // This changes the loaded config object directly, and nothing here writes it back to the
        // config file.
        plugin.bridgeConfig.debug = newState

        if (newState) {
            Message.debug_enabled.send(sender)
        } else {
            Message.debug_disabled.send(sender)
        }
    }
}
