/*
 * Exposes the spider module's version as a fixed string.
 */
package tools.relay.newlay.spider

object SpiderModule { val version: String get() = "0.3.54" }
