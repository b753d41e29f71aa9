// Stand-in for the billing library's store over Play's billing service. Products, subscriptions
// and billing-choice info come from the catalogue file stubs/openiap-catalogue.json, or the file
// that the system property openiap.catalogue names; where it can't be read, billing is
// unavailable and initConnection fails. It answers unpaid: purchases exist only where a test adds
// them (addPurchase), and the connection drops only where a test drops it (dropConnection).
package dev.hyo.openiap.store

import android.util.Log
import dev.hyo.openiap.BillingChoiceInfoResultAndroid
import dev.hyo.openiap.FetchProductsResult
import dev.hyo.openiap.FetchProductsResultAll
import dev.hyo.openiap.FetchProductsResultProducts
import dev.hyo.openiap.FetchProductsResultSubscriptions
import dev.hyo.openiap.GetBillingChoiceInfoParamsAndroid
import dev.hyo.openiap.InitConnectionConfig
import dev.hyo.openiap.OpenIapProvider
import dev.hyo.openiap.Product
import dev.hyo.openiap.ProductOrSubscription
import dev.hyo.openiap.ProductQueryType
import dev.hyo.openiap.ProductRequest
import dev.hyo.openiap.ProductSubscription
import dev.hyo.openiap.Purchase
import dev.hyo.openiap.PurchaseAndroid
import java.io.File
import org.json.JSONObject

class OpenIapStore(val provider: OpenIapProvider) {
    private var catalogue: JSONObject? = null
    private val purchases = mutableListOf<PurchaseAndroid>()
    private val disconnectListeners = mutableListOf<() -> Unit>()

    /** Connects, reading the catalogue; a connected store stays as it is. */
    fun initConnection(config: InitConnectionConfig): Boolean {
        val path = System.getProperty("openiap.catalogue", "stubs/openiap-catalogue.json")
        catalogue = catalogue ?: runCatching { JSONObject(File(path).readText()) }
            .onFailure { Log.w(TAG, "billing unavailable: $path", it) }
            .getOrNull()
        return catalogue != null
    }

    fun endConnection(): Boolean {
        catalogue = null
        return true
    }

    /** As Play's client, every call but the connection's own fails while it is not connected. */
    private fun connected() = checkNotNull(catalogue) { "Service disconnected: initConnection first" }

    fun fetchProducts(request: ProductRequest): FetchProductsResult {
        val catalogue = connected()
        require(request.skus.isNotEmpty()) { "Product list cannot be empty" }
        fun found(key: String) = catalogue.getJSONArray(key).let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("id") in request.skus }
                .map { item -> item.keys().asSequence().associateWith { item.get(it) } }
        }
        val products = found("products").map(::Product)
        val subscriptions = found("subscriptions").map(::ProductSubscription)
        return when (request.type) {
            ProductQueryType.InApp -> FetchProductsResultProducts(products)
            ProductQueryType.Subs -> FetchProductsResultSubscriptions(subscriptions)
            ProductQueryType.All -> FetchProductsResultAll(
                products.map { ProductOrSubscription.ProductItem(it) } +
                    subscriptions.map { ProductOrSubscription.ProductSubscriptionItem(it) }
            )
        }
    }

    fun getAvailablePurchases(options: Any?): List<Purchase> {
        connected()
        return purchases.toList()
    }

    /** Consumes a consumable and acknowledges the rest; only an owned purchase can be finished. */
    fun finishTransaction(purchase: Purchase, isConsumable: Boolean) {
        connected()
        val token = (purchase as? PurchaseAndroid)?.purchaseToken
        val owned = purchases.firstOrNull { token != null && it.purchaseToken == token }
            ?: throw IllegalStateException("Item not owned: $token")
        if (isConsumable) purchases.remove(owned)
        Log.i(TAG, (if (isConsumable) "consumed " else "acknowledged ") + token)
    }

    fun getBillingChoiceInfo(params: GetBillingChoiceInfoParamsAndroid): BillingChoiceInfoResultAndroid {
        val info = connected().getJSONObject("billingChoice")
        val image = info.getJSONObject("images").getString(params.playBillingChoiceImageLayout.toJson())
        return BillingChoiceInfoResultAndroid(
            params.userLocale?.let { "$image?hl=$it" } ?: image,
            info.optString("loyaltyInfo").takeIf { it.isNotEmpty() },
        )
    }

    fun addDisconnectListener(listener: () -> Unit) {
        disconnectListeners += listener
    }

    fun removeDisconnectListener(listener: () -> Unit) {
        disconnectListeners -= listener
    }

    /** For tests: the player owns this purchase. */
    fun addPurchase(purchase: PurchaseAndroid) {
        purchases += purchase
    }

    /** For tests: Play's service drops the connection, and the listeners hear of it. */
    fun dropConnection() {
        catalogue = null
        disconnectListeners.toList().forEach { it() }
    }

    private companion object {
        const val TAG = "OpenIapStore"
    }
}
