package dev.hyo.godotiap

import android.util.Log
import dev.hyo.openiap.ProductQueryType
import org.json.JSONArray
import org.json.JSONObject

internal object GodotIapLog {
    private const val TAG = "GodotIap"

    fun result(method: String, detail: String) {
        Log.i(TAG, "$method: $detail")
    }

    fun failure(method: String, e: Throwable) {
        Log.w(TAG, "$method failed: ${e.message}", e)
    }
}

/** The reply of a failed call: success false, the error's message, and the extras. */
internal fun failureJson(e: Exception, vararg extras: Pair<String, Any>): String =
    JSONObject().put("success", false).put("error", e.message ?: e.javaClass.simpleName).apply {
        extras.forEach { (key, value) -> put(key, value) }
    }.toString()

internal object GodotIapHelper {
    /** The type that the value names, else the default. */
    fun parseProductQueryType(value: String, default: ProductQueryType): ProductQueryType =
        ProductQueryType.fromJson(value) ?: default

    fun jsonObjectToMap(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { plain(json.get(it)) }

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> jsonObjectToMap(value)
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    /** Names the connected provider as the purchase's store where the purchase names none. */
    fun withProviderStoreIdentity(purchase: Map<String, Any?>, storeId: () -> String?): Map<String, Any?> {
        if (!(purchase["store"] as? String).isNullOrBlank()) return purchase
        return storeId()?.let { purchase + ("store" to it) } ?: purchase
    }
}
