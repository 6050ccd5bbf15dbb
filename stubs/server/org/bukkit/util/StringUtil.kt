// Stand-in for Bukkit's StringUtil.
package org.bukkit.util

object StringUtil {
    fun startsWithIgnoreCase(string: String, prefix: String) = string.startsWith(prefix, ignoreCase = true)
}
