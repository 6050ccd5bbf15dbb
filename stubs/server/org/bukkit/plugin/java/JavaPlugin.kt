// Stand-in for Bukkit's JavaPlugin: the example server sets its data folder and the commands of plugin.yml.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    override lateinit var dataFolder: File
    override val logger: Logger = Logger.getLogger(javaClass.simpleName)
    val commands = HashMap<String, PluginCommand>()
    private var loaded: FileConfiguration? = null

    /**
     * Unlike Bukkit's getConfig, no defaults come from the config.yml bundled in the jar.
     */
    val config: FileConfiguration
        get() = loaded ?: YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")).also { loaded = it }

    open fun onEnable() {}
    open fun onDisable() {}

    fun reloadConfig() {
        loaded = null
    }

    fun getCommand(name: String) = commands[name]

    override fun getResource(filename: String) = javaClass.classLoader.getResourceAsStream(filename)
}
