/*
 * Builds optional DeepLinkOptions from a JSON string, has openIap open the subscriptions deep
 * link, and returns success JSON or, on any exception, failureJson.
 */
package dev.hyo.godotiap

import dev.hyo.openiap.DeepLinkOptions
import org.json.JSONObject

internal suspend fun GodotIap.deepLinkToSubscriptions(optionsJson: String): String {
    return try {
        val options = if (optionsJson.isEmpty()) null else JSONObject(optionsJson)
        // An empty input string skips parsing and passes null; missing or empty keys become null
        // fields.
        val parsed = if (options != null) DeepLinkOptions(
            packageNameAndroid = options.optString("packageNameAndroid").takeIf { it.isNotEmpty() },
            skuAndroid = options.optString("skuAndroid").takeIf { it.isNotEmpty() }
        ) else null
        openIap.deepLinkToSubscriptions(parsed)
        GodotIapLog.result("deepLinkToSubscriptions", "success")
        JSONObject().apply {
            put("success", true)
        }.toString()
    } catch (e: Exception) {
        GodotIapLog.failure("deepLinkToSubscriptions", e)
        failureJson(e)
    }
}
