// Stand-in for Bukkit's YAML configuration, on SnakeYAML. Paths are keys joined with dots.
package org.bukkit.configuration.file

import java.io.File
import java.io.Reader
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

open class FileConfiguration(private val root: MutableMap<String, Any?>) {
    /**
     * There are no defaults: a missing path gives null here, where Bukkit falls back to defaults
     * added to the configuration.
     */
    fun get(path: String): Any? = path.split('.').fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
    fun contains(path: String) = get(path) != null
    fun isList(path: String) = get(path) is List<*>
    fun isString(path: String) = get(path) is String
    fun getString(path: String) = get(path)?.toString()
    fun getStringList(path: String) = (get(path) as? List<*>)?.map { it.toString() } ?: emptyList()
    fun getBoolean(path: String) = get(path) == true
    fun getInt(path: String) = (get(path) as? Number)?.toInt() ?: 0

    fun getKeys(deep: Boolean): Set<String> {
        fun keys(map: Map<*, *>, prefix: String): List<String> = map.flatMap { (key, value) ->
            listOf("$prefix$key") + if (deep && value is Map<*, *>) keys(value, "$prefix$key.") else emptyList()
        }
        return keys(root, "").toCollection(LinkedHashSet())
    }

    @Suppress("UNCHECKED_CAST")
    fun set(path: String, value: Any?) {
        val keys = path.split('.')
        val parent = keys.dropLast(1).fold(root) { node, key ->
            node[key] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { node[key] = it }
        }
        parent[keys.last()] = value
    }

    /**
     * Unlike Bukkit's save, this does not create missing parent folders first.
     */
    fun save(file: File) = file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(root))
}

class YamlConfiguration(root: MutableMap<String, Any?>) : FileConfiguration(root) {
    companion object {
        fun loadConfiguration(reader: Reader) = YamlConfiguration(reader.use { Yaml().load(it) } ?: LinkedHashMap())
        fun loadConfiguration(file: File) = if (file.exists()) loadConfiguration(file.reader()) else YamlConfiguration(LinkedHashMap())
    }
}
