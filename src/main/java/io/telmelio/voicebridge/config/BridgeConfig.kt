package io.telmelio.voicebridge.config

import org.bukkit.configuration.file.FileConfiguration

/** The settings of config.yml. */
class BridgeConfig(config: FileConfiguration) {
    /** /voicebridge debug changes it until the next reload. */
    @Volatile var debug = config.getBoolean("debug")
    val passthrough = config.getBoolean("passthrough")
    val lang = config.getString("lang") ?: "en_US"
    val webEnabled = config.getBoolean("web.enabled")
    val webMode = WebMode.fromConfig(config.getString("web.mode"))
    val webHost = config.getString("web.host") ?: "0.0.0.0"
    val webPort = config.getInt("web.port")
    /** The link that /voiceweb gives, with `{uuid}` for the session id. */
    val webLink = config.getString("web.link").orEmpty()
    val proxyUrl = config.getString("web.proxy-url").orEmpty()

    /** What the web transport is built from, or null while web is off. The link is read on each use. */
    val webSettings get() = if (webEnabled) listOf(webMode, webHost, webPort, proxyUrl) else null
}
