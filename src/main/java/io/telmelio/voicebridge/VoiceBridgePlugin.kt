/*
 * Starts the bridge on enable. It passes the bundled config.yml to Message.copyDefaults, reads the
 * settings and the language, and builds the session manager, the audio relay and the two commands,
 * then starts web only when it is enabled. Reload rebuilds the settings and restarts web only if
 * the transport settings changed. Disable stops web, unregisters the mod adapters and cancels the
 * plugin's scheduled tasks.
 */
package io.telmelio.voicebridge

import io.telmelio.voicebridge.audio.AudioRelay
import io.telmelio.voicebridge.command.VoiceBridgeCommand
import io.telmelio.voicebridge.command.VoiceWebCommand
import io.telmelio.voicebridge.config.BridgeConfig
import io.telmelio.voicebridge.config.Message
import io.telmelio.voicebridge.session.SessionManager
import io.telmelio.voicebridge.util.SchedulerUtil
import io.telmelio.voicebridge.web.WebAdapter
import java.io.File
import org.bukkit.plugin.java.JavaPlugin

class VoiceBridgePlugin : JavaPlugin() {
    lateinit var bridgeConfig: BridgeConfig
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var audioRelay: AudioRelay
        private set
    var webAdapter: WebAdapter? = null
        private set

    override fun onEnable() {
        Message.copyDefaults(this, "config.yml", File(dataFolder, "config.yml"))
        bridgeConfig = BridgeConfig(config)
        Message.load(this, bridgeConfig.lang)
        // The session manager must exist before AudioRelay is built, because the mod adapters it
        // creates call plugin.sessionManager from their connect and disconnect callbacks.
        sessionManager = SessionManager()
        audioRelay = AudioRelay(this)
        val command = VoiceBridgeCommand(this)
        getCommand("voicebridge")?.apply {
            executor = command
            tabCompleter = command
        }
        getCommand("voiceweb")?.executor = VoiceWebCommand(this)
        // Web starts last because WebAdapter reads bridgeConfig while it is built, and its clients
        // pass their frames to audioRelay.
        startWeb()
    }

    override fun onDisable() {
        webAdapter?.stop()
        webAdapter = null
        audioRelay.stop()
        SchedulerUtil.cancelAllTasks(this)
    }

    /** Reloads config.yml and the language; returns true when the web transport was restarted or stopped. */
    fun reloadBridgeConfig(): Boolean {
        reloadConfig()
        val oldWebSettings = bridgeConfig.webSettings
        bridgeConfig = BridgeConfig(config)
        Message.load(this, bridgeConfig.lang)
        // webSettings is null while web is off, and otherwise lists the mode, host, port and proxy
        // URL. A change to only the link or to debug keeps the running transport; a port change
        // from 18765 to 18768 restarts it.
        if (bridgeConfig.webSettings == oldWebSettings) return false
        webAdapter?.stop()
        webAdapter = null
        startWeb()
        return true
    }

    private fun startWeb() {
        if (bridgeConfig.webEnabled) webAdapter = WebAdapter(this).apply { start() }
    }
}
