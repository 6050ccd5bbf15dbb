/*
 * Loads MiniMessage-formatted text for each enum constant from a YAML language file and sends it
 * to command senders or as action bars. The companion load finds the language file, creating it
 * from a bundled default when it is missing or merging in newer defaults through ConfigUpdater. It
 * then calls load on every constant so each one caches its own lines. Each send or replace call
 * starts a new Sender over a copy of those lines, so chained placeholder substitutions never
 * change the cached text.
 */
package io.telmelio.voicebridge.config

import io.telmelio.voicebridge.config.updater.ConfigUpdater
import io.telmelio.voicebridge.util.PlatformUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

enum class Message {
    insufficient_permissions, player_only, help,

    status, status_ready, status_not_ready, status_enabled, status_disabled, status_web_disabled,

    players_empty, players_header, players_entry,

    players_tag_svc, players_tag_pv, players_tag_dual, players_tag_web,
    players_active, players_inactive,

    reload_complete, reload_complete_web_restarted, reload_complete_web_stopped, reload_failed,

    debug_enabled, debug_disabled,

    web_disabled, web_link, web_not_connected,

    mic_toggled, mic_state_on, mic_state_off;

    /**
     * Volatile so that a reload on one thread is seen by threads sending messages. The list is
     * replaced as a whole, never edited in place.
     */
    @Volatile private var lines: List<String> = emptyList()

    fun load(messages: FileConfiguration) {
        // Keys are the constant names exactly as written. A YAML list gives one line per entry and
        // a scalar gives one line. A missing key or a key of another type gives no lines, so send
        // prints nothing.
        lines = when {
            messages.isList(name) -> messages.getStringList(name)
            messages.isString(name) -> listOf(messages.getString(name).orEmpty())
            else -> emptyList()
        }
    }

    fun send(sender: CommandSender) {
        Sender(lines).send(sender)
    }

    fun sendActionBar(player: Player) {
        Sender(lines).sendActionBar(player)
    }

    fun replace(vararg pairs: Pair<String, Any?>) = Sender(lines).replace(*pairs)
    fun replaceRaw(vararg pairs: Pair<String, Any?>) = Sender(lines).replaceRaw(*pairs)
    fun replaceUrl(key: String, url: String) = Sender(lines).replaceUrl(key, url)

    fun asString(): String = lines.joinToString("\n")

    class Sender(initialLines: List<String>) {
        private val lines = initialLines.toMutableList()

        fun replace(vararg pairs: Pair<String, Any?>): Sender {
            val mm = MiniMessage.miniMessage()
            for ((key, value) in pairs) {
                // The value is escaped so text such as "<red>" shows literally instead of being
                // parsed as a tag, and null becomes empty. Every occurrence of the key is replaced
                // in every line, and the pairs are applied in order.
                val safe = mm.escapeTags((value ?: "").toString())
                for (i in lines.indices) {
                    lines[i] = lines[i].replace(key, safe)
                }
            }
            return this
        }

        fun replaceRaw(vararg pairs: Pair<String, Any?>): Sender {
            for ((key, value) in pairs) {
                // The value is inserted unescaped, so any tags it contains are parsed as
                // formatting when the line is deserialized.
                val raw = (value ?: "").toString()
                for (i in lines.indices) {
                    lines[i] = lines[i].replace(key, raw)
                }
            }
            return this
        }

        fun replaceUrl(key: String, url: String): Sender {
            // Percent-encodes quotes and angle brackets so the URL cannot end a single-quoted tag
            // argument or open a new tag. For example, a'b<c becomes a%27b%3Cc.
            val safeUrl = url
                .replace("'", "%27")
                .replace("<", "%3C")
                .replace(">", "%3E")
            for (i in lines.indices) {
                lines[i] = lines[i].replace(key, safeUrl)
            }
            return this
        }

        fun send(sender: CommandSender): Sender {
            if (lines.isEmpty()) return this
            // A key set to "" loads as one empty line, and this check makes it send nothing, just
            // like a missing key. Each line is deserialized on its own, so tags do not carry over
            // from one line to the next.
            if (lines.size == 1 && lines[0].isEmpty()) return this
            val mm = MiniMessage.miniMessage()
            for (line in lines) {
                PlatformUtil.sendMessage(sender, mm.deserialize(line))
            }
            return this
        }

        fun sendActionBar(player: Player): Sender {
            // The action bar shows a single line, so all lines are joined with spaces. For
            // example, ["a", "b"] becomes "a b".
            val joined = lines.joinToString(" ")
            if (joined.isEmpty()) return this
            val component = MiniMessage.miniMessage().deserialize(joined)
            PlatformUtil.sendActionBar(player, component)
            return this
        }
    }

    companion object {
        private const val DEFAULT_LANG = "en_US"

        fun load(plugin: Plugin, langName: String, allowUpdates: Boolean = true) {
            // Falls back to en_US when the requested file neither exists nor has a bundled
            // default. If en_US also fails, nothing is loaded and the previously loaded lines stay
            // in place.
            val langFile = getLangFile(plugin, langName, allowUpdates)
                ?: run {
                    plugin.logger.severe("Language file for lang $langName is not found. Using $DEFAULT_LANG instead")
                    getLangFile(plugin, DEFAULT_LANG, allowUpdates)
                }

            if (langFile != null) loadFromFile(langFile)
        }

        private fun getLangFile(plugin: Plugin, lang: String, allowUpdates: Boolean): File? {
            val langFile = File(plugin.dataFolder, "lang/$lang.yml")
            val defaultsResource = "defaults/lang/$lang.yml"

            // A missing file is copied from its bundled default and returned without being
            // updated. An IllegalArgumentException here means no bundled resource exists for that
            // language.
            if (!langFile.exists()) {
                try {
                    copyDefaults(plugin, defaultsResource, langFile)
                    return langFile
                } catch (e: IllegalArgumentException) {
                    return null
                }
            }

            if (allowUpdates) {
                // use { true } checks that the resource exists and closes its stream. A language
                // without its own bundled default is updated against the en_US defaults instead.
                val resolvedDefaults = if (plugin.getResource(defaultsResource)?.use { true } == true) defaultsResource else "defaults/lang/$DEFAULT_LANG.yml"
                if (plugin.getResource(resolvedDefaults)?.use { true } == true) {
                    try {
                        ConfigUpdater.update(plugin, resolvedDefaults, langFile)
                    } catch (e: IOException) {
                        // A failed update is only logged, and the existing file is still returned
                        // and loaded.
                        plugin.logger.warning("Failed to update language file ${langFile.name}: ${e.message}")
                    }
                }
            }

            return langFile
        }

        private fun loadFromFile(langFile: File) {
            val messages = YamlConfiguration.loadConfiguration(langFile)
            for (msg in entries) {
                msg.load(messages)
            }
        }

        /**
         * With force, an existing file is deleted and copied again; without force, it is kept as
         * it is. Backslashes are normalized because resource lookups use forward slashes.
         */
        fun copyDefaults(plugin: Plugin, resourcePath: String, dest: File, force: Boolean = false) {
            if (dest.exists()) {
                if (!force) return
                dest.delete()
            }

            dest.parentFile?.mkdirs()
            val normalizedPath = resourcePath.replace('\\', '/')
            val resource = plugin.getResource(normalizedPath)
                ?: throw IllegalArgumentException("The embedded resource '$resourcePath' cannot be found")

            resource.use { input ->
                FileOutputStream(dest).use { output ->
                    input.copyTo(output)
                }
            }
        }
    }
}
