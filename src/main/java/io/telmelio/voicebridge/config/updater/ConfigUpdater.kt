package io.telmelio.voicebridge.config.updater

import java.io.File
import java.io.IOException
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

object ConfigUpdater {
    /** Adds to [file] the keys that the bundled [resourcePath] has and the file lacks; the file's own values stay. */
    @Throws(IOException::class)
    fun update(plugin: Plugin, resourcePath: String, file: File) {
        val defaults = plugin.getResource(resourcePath)?.reader()?.let { YamlConfiguration.loadConfiguration(it) }
            ?: throw IOException("The embedded resource '$resourcePath' cannot be found")
        val current = YamlConfiguration.loadConfiguration(file)
        val missing = defaults.getKeys(true).filterNot { current.contains(it) }
        if (missing.isEmpty()) return
        for (key in missing) current.set(key, defaults.get(key))
        current.save(file)
    }
}
