/*
 * Tree of parsed YAML values; Null is a singleton, so matches compare it by equality rather than
 * type.
 */
package tools.relay.newlay.workflow

sealed class YamlNode {
    data object Null : YamlNode()
    class Bool(val value: Boolean) : YamlNode()
    class Num(val value: Long) : YamlNode()
    class Dbl(val value: Double) : YamlNode()
    class Str(val value: String) : YamlNode()
    class Seq(val items: List<YamlNode>) : YamlNode()
    class Map(val entries: kotlin.collections.Map<String, YamlNode>) : YamlNode()
}
