/*
 * Builds the source tag for a rule by prefixing its id, so id 7 gives rule:7.
 */
package tools.relay.newlay.policy.acl

fun ruleSourceTag(ruleId: String): String = "rule:$ruleId"
