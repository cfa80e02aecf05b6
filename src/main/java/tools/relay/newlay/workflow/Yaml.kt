/*
 * Parses YAML text with SnakeYAML Engine under default settings and turns the loaded Java objects
 * into a YamlNode tree. Any loader exception becomes a YamlParseException. Conversion then walks
 * maps and lists recursively, keeps integers only while they fit a Long, and renders any other
 * scalar type as a string.
 */
package tools.relay.newlay.workflow

import java.math.BigInteger
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

/** Parse YAML text into a [YamlNode] tree via SnakeYAML Engine. */
fun parseYamlTree(text: String): YamlNode = snakeYamlParse(text)

private fun snakeYamlParse(text: String): YamlNode {
    // Default settings.
    val settings = LoadSettings.builder().build()
    val raw = try {
        Load(settings).loadFromString(text)
    } catch (e: Exception) {
        // When the loader's exception has no message, a fixed text is used, so YamlParseException
        // always carries one.
        throw YamlParseException(e.message ?: "YAML parse error")
    }
    return convertYaml(raw)
}

/**
 * Map keys become text via toString, so a key of 1 becomes "1".
 */
private fun convertYaml(node: Any?): YamlNode = when (node) {
    null -> YamlNode.Null
    is String -> YamlNode.Str(node)
    is Boolean -> YamlNode.Bool(node)
    is Int -> YamlNode.Num(node.toLong())
    is Long -> YamlNode.Num(node)
    is BigInteger -> if (node.bitLength() < 64) YamlNode.Num(node.toLong()) else throw YamlParseException("Integer out of range: $node")
    is Float -> YamlNode.Dbl(node.toDouble())
    is Double -> YamlNode.Dbl(node)
    is Map<*, *> -> YamlNode.Map(
        node.entries.associate { (k, v) -> k.toString() to convertYaml(v) }
    )
    is List<*> -> YamlNode.Seq(node.map { convertYaml(it) })
    else -> YamlNode.Str(node.toString())
}
