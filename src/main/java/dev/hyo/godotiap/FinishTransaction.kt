/*
 * Rebuilds a PurchaseAndroid from JSON, filling in the connected provider store identity, then
 * finishes it through store and returns success JSON or failureJson. When the JSON has no purchase
 * token, the purchase is looked up among the store's available purchases by transactionId or id
 * instead, and exactly one must match.
 */
package dev.hyo.godotiap

import dev.hyo.openiap.Purchase
import dev.hyo.openiap.PurchaseAndroid
import org.json.JSONObject

internal suspend fun GodotIap.finishTransaction(purchaseJson: String, isConsumable: Boolean): String {
    return try {
        val purchaseMap = GodotIapHelper.jsonObjectToMap(JSONObject(purchaseJson))
        val purchaseAndroid = PurchaseAndroid.fromJson(GodotIapHelper.withProviderStoreIdentity(purchaseMap) { connectedProviderStoreId() })
        val purchase: Purchase = if (purchaseAndroid.purchaseToken.isNullOrBlank()) {
            val targetIds = listOfNotNull(
                purchaseAndroid.transactionId?.takeIf { it.isNotBlank() },
                purchaseAndroid.id.takeIf { it.isNotBlank() }
            ).toSet()
            require(targetIds.isNotEmpty()) { "purchaseToken, transactionId, or id is required" }

            val availablePurchases = store.getAvailablePurchases(null)
            // Either supplied identifier may match either the id or the Android transactionId of a
            // candidate.
            val matches = availablePurchases.filter { candidate ->
                candidate.id in targetIds ||
                    (candidate is PurchaseAndroid && candidate.transactionId?.let { it in targetIds } == true)
            }
            // Zero or several matches make require throw, and the catch below turns that into
            // failureJson carrying the matching message.
            require(matches.size == 1) {
                if (matches.isEmpty()) "Purchase not found for the supplied transaction identity"
                else "Multiple purchases matched the supplied transaction identity"
            }
            matches.single()
        } else {
            purchaseAndroid
        }

        store.finishTransaction(purchase, isConsumable)
        GodotIapLog.result("finishTransaction", "success")

        JSONObject().apply {
            put("success", true)
        }.toString()
    } catch (e: Exception) {
        GodotIapLog.failure("finishTransaction", e)
        failureJson(e)
    }
}
