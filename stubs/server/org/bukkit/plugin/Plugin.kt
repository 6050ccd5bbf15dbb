// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin

import java.io.File
import java.io.InputStream
import java.util.logging.Logger

/**
 * Declares only dataFolder, logger and getResource, whereas Bukkit's Plugin also declares
 * getConfig, getServer and many more.
 */
interface Plugin {
    val dataFolder: File
    val logger: Logger
    fun getResource(filename: String): InputStream?
}
