/*
 * Parses a JSON product request, fetches matching products through store, and flattens whichever
 * result variant comes back into one products array. The same JSON string is logged, emitted as
 * the products_fetched signal and returned. On any exception the caller instead gets failureJson
 * with an empty products array, and no signal is emitted.
 */
package dev.hyo.godotiap

import dev.hyo.openiap.FetchProductsResultAll
import dev.hyo.openiap.FetchProductsResultProducts
import dev.hyo.openiap.FetchProductsResultSubscriptions
import dev.hyo.openiap.ProductOrSubscription
import dev.hyo.openiap.ProductQueryType
import dev.hyo.openiap.ProductRequest
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun GodotIap.fetchProducts(requestJson: String): String {
    return try {
        val request = JSONObject(requestJson)
        // A missing skus key yields an empty SKU list rather than an error.
        val skus = request.optJSONArray("skus") ?: JSONArray()
        val skuList = buildList {
            for (i in 0 until skus.length()) {
                add(skus.getString(i))
            }
        }
        // A missing type key falls back to the JSON form of All.
        val type = GodotIapHelper.parseProductQueryType(
            request.optString("type", ProductQueryType.All.toJson()),
            default = ProductQueryType.All
        )
        val productRequest = ProductRequest(skus = skuList, type = type)

        val fetchProductsResult = store.fetchProducts(productRequest)

        val items = JSONArray()
        // A null value in any variant leaves items empty; in the All case products and
        // subscriptions share one array in the order the store returned them.
        when (fetchProductsResult) {
            is FetchProductsResultProducts -> {
                fetchProductsResult.value?.forEach { product ->
                    items.put(JSONObject(product.toJson()))
                }
            }
            is FetchProductsResultSubscriptions -> {
                fetchProductsResult.value?.forEach { sub ->
                    items.put(JSONObject(sub.toJson()))
                }
            }
            is FetchProductsResultAll -> {
                fetchProductsResult.value?.forEach { item ->
                    when (item) {
                        is ProductOrSubscription.ProductItem ->
                            items.put(JSONObject(item.value.toJson()))
                        is ProductOrSubscription.ProductSubscriptionItem ->
                            items.put(JSONObject(item.value.toJson()))
                    }
                }
            }
        }

        JSONObject().apply {
            put("products", items)
        }.also {
            GodotIapLog.result("fetchProducts", it.toString())
            emitSignal("products_fetched", it.toString())
        }.toString()
    } catch (e: Exception) {
        GodotIapLog.failure("fetchProducts", e)
        failureJson(e, "products" to JSONArray())
    }
}
