package io.telmelio.voicebridge.config

/**
 * Operating mode for the web side of the plugin, identified in the config by [configName].
 *
 *  - [SELF_HOSTED] (config value `self-hosted`)
 *  - [PROXY] (config value `proxy`)
 */
enum class WebMode(val configName: String) {
    SELF_HOSTED("self-hosted"),
    /**
     * Values other than proxy, remote or relay, including typos, become SELF_HOSTED without any
     * error.
     */
    PROXY("proxy");

    companion object {
        /**
         * Resolves the config string to a [WebMode]. `proxy`, `remote` and
         * `relay` (case-insensitive, trimmed) map to [PROXY]; any other value,
         * including null, falls back to [SELF_HOSTED].
         */
        fun fromConfig(raw: String?): WebMode = when (raw?.trim()?.lowercase()) {
            "remote", "relay", "proxy" -> PROXY
            else -> SELF_HOSTED
        }
    }
}
