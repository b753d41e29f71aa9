/*
 * Parses a JSON parameter string, builds GetBillingChoiceInfoParamsAndroid, and asks iap.store for
 * billing choice info, returning the outcome as a JSON string. Missing keys fall back to defaults.
 * Any exception, including malformed JSON, is logged and turned into failureJson rather than
 * thrown.
 */
package dev.hyo.godotiap

import dev.hyo.openiap.BillingChoiceImageLayoutAndroid
import dev.hyo.openiap.GetBillingChoiceInfoParamsAndroid
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class GetBillingChoiceInfoAndroidCoroutine(
    private val paramsJson: String,
    private val iap: GodotIap,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return try {
            val json = JSONObject(paramsJson)
            val program = iap.mapBillingProgram(
                json.optString("billingProgram", "billing-choice"),
            )
            val layout = BillingChoiceImageLayoutAndroid.fromJson(
                json.optString("playBillingChoiceImageLayout", "rectangular-four-by-one"),
            )
            // A missing or whitespace-only userLocale becomes null rather than a blank string; for
            // example, "  " yields null.
            val locale = json.optString("userLocale", "").takeIf { it.isNotBlank() }
            val params = GetBillingChoiceInfoParamsAndroid(
                program,
                layout,
                locale,
            )
            val info = iap.store.getBillingChoiceInfo(params)
            GodotIapLog.result("getBillingChoiceInfoAndroid", "image url received")
            // Both info fields are copied as they are, next to the success flag.
            JSONObject()
                .put("success", true)
                .put("playBillingChoiceImageUrl", info.playBillingChoiceImageUrl)
                .put("playBillingLoyaltyInfo", info.playBillingLoyaltyInfo)
                .toString()
        } catch (e: Exception) {
            GodotIapLog.failure("getBillingChoiceInfoAndroid", e)
            failureJson(e)
        }
    }
}
