// Stand-in for the billing library that GodotIap imports as dev.hyo.openiap (its maker's code is not
// served): only the types and members that GodotIap calls. Play's billing service behind it is
// stood in for by OpenIapStore.
package dev.hyo.openiap

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Options for initConnection; the stand-in takes none. */
class InitConnectionConfig

enum class ProductQueryType(private val json: String) {
    InApp("in-app"), Subs("subs"), All("all");

    fun toJson() = json

    companion object {
        /** Null for a value that names no type. */
        fun fromJson(value: String) = entries.firstOrNull { it.json == value }
    }
}

data class ProductRequest(val skus: List<String>, val type: ProductQueryType)

/** An in-app product of the catalogue; toJson gives its fields. */
class Product(private val fields: Map<String, Any?>) {
    fun toJson() = fields
}

/** A subscription of the catalogue; toJson gives its fields. */
class ProductSubscription(private val fields: Map<String, Any?>) {
    fun toJson() = fields
}

sealed interface ProductOrSubscription {
    data class ProductItem(val value: Product) : ProductOrSubscription
    data class ProductSubscriptionItem(val value: ProductSubscription) : ProductOrSubscription
}

sealed interface FetchProductsResult
data class FetchProductsResultProducts(val value: List<Product>?) : FetchProductsResult
data class FetchProductsResultSubscriptions(val value: List<ProductSubscription>?) : FetchProductsResult
data class FetchProductsResultAll(val value: List<ProductOrSubscription>?) : FetchProductsResult

sealed interface Purchase {
    val id: String
}

data class PurchaseAndroid(
    override val id: String,
    val transactionId: String? = null,
    val purchaseToken: String? = null,
    val store: String? = null,
) : Purchase {
    companion object {
        fun fromJson(json: Map<String, Any?>) = PurchaseAndroid(
            id = json["id"] as? String ?: "",
            transactionId = json["transactionId"] as? String,
            purchaseToken = json["purchaseToken"] as? String,
            store = json["store"] as? String,
        )
    }
}

data class DeepLinkOptions(val packageNameAndroid: String?, val skuAndroid: String?)

enum class BillingProgramAndroid(private val json: String) {
    BillingChoice("billing-choice");

    fun toJson() = json
}

enum class BillingChoiceImageLayoutAndroid(private val json: String) {
    RectangularFourByOne("rectangular-four-by-one"), Square("square");

    fun toJson() = json

    companion object {
        fun fromJson(value: String) = entries.firstOrNull { it.json == value }
            ?: throw IllegalArgumentException("Unknown image layout: $value")
    }
}

data class GetBillingChoiceInfoParamsAndroid(
    val billingProgram: BillingProgramAndroid,
    val playBillingChoiceImageLayout: BillingChoiceImageLayoutAndroid,
    val userLocale: String?,
)

data class BillingChoiceInfoResultAndroid(
    val playBillingChoiceImageUrl: String,
    val playBillingLoyaltyInfo: String?,
)

/** The client for Play's billing on one activity. */
class OpenIapProvider private constructor(private val activity: Activity) {
    /** The store that this provider's purchases come from. */
    val storeId = "google"

    /** Opens Play's subscriptions page for the given (or this app's) package, and the sku if given. */
    fun deepLinkToSubscriptions(options: DeepLinkOptions?) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
            .appendQueryParameter("package", options?.packageNameAndroid ?: activity.packageName)
        options?.skuAndroid?.let { uri.appendQueryParameter("sku", it) }
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri.build()))
    }

    companion object {
        fun create(activity: Activity) = OpenIapProvider(activity)
    }
}
