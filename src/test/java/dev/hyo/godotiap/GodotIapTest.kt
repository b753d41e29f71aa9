package dev.hyo.godotiap

import android.app.Activity
import com.syvora.game.GodotHarness
import dev.hyo.openiap.PurchaseAndroid
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GodotIapTest {
    private lateinit var activity: Activity
    private lateinit var iap: GodotIap

    @Before
    fun start() {
        activity = GodotHarness.start().get()
        iap = GodotHarness.plugin("GodotIap")
    }

    private fun fetch(request: String) = JSONObject(iap.fetchProductsSync(request))

    private fun ids(reply: JSONObject) = reply.getJSONArray("products").let { all ->
        (0 until all.length()).map { all.getJSONObject(it).getString("id") }
    }

    /** The store's answer: "success", or the error of a failure. */
    private fun outcome(reply: String) = JSONObject(reply).let { if (it.getBoolean("success")) "success" else it.getString("error") }

    private fun finish(purchase: String, isConsumable: Boolean = false) = outcome(iap.finishTransactionSync(purchase, isConsumable))

    private val notConnected = "Service disconnected: initConnection first"

    @Test
    fun connectReusesTheStoreInUseAndDisconnectEndsIt() {
        // The second call finds a drop listener set and reuses the store; endConnection clears it,
        // so the next call builds a new one.
        assertTrue(iap.initConnection())
        val store = iap.store
        assertTrue(iap.initConnection())
        assertSame(store, iap.store)
        assertTrue(iap.endConnection())
        assertEquals(notConnected, fetch("""{"skus":["coins_100"]}""").getString("error"))
        assertTrue(iap.initConnection())
        assertNotSame(store, iap.store)
    }

    @Test
    fun aDropEndsOnlyTheConnectionOfItsGeneration() {
        // The connections here take generations 1 and 2, so the call with 1 is a stale drop and
        // the fetch still succeeds. Dropping the store itself runs its listeners, after which
        // fetches fail and dropListener is null.
        assertTrue(iap.initConnection())
        iap.endConnection()
        assertTrue(iap.initConnection())
        iap.dropListener(1L)
        assertEquals(listOf("coins_100"), ids(fetch("""{"skus":["coins_100"]}""")))
        iap.store.dropConnection()
        assertEquals(notConnected, fetch("""{"skus":["coins_100"]}""").getString("error"))
        assertEquals(null, iap.dropListener)
    }

    @Test
    fun aFailedConnectionLeavesTheCurrentStoreInPlace() {
        assertTrue(iap.initConnection())
        val store = iap.store
        iap.endConnection()
        // A missing catalogue file makes the store's connection fail; clearing the property in
        // finally keeps it from reaching later tests, and the store field still holds the earlier
        // store.
        System.setProperty("openiap.catalogue", "no-such-catalogue.json")
        try {
            assertFalse(iap.initConnection())
        } finally {
            System.clearProperty("openiap.catalogue")
        }
        assertSame(store, iap.store)
    }

    @Test
    fun fetchProductsAnswersTheKnownSkusOfTheType() {
        assertTrue(iap.initConnection())
        // Without a type both kinds come back, and gems, absent from the catalogue, is left out;
        // an empty request fails with an empty products array.
        assertEquals(listOf("coins_100", "vip_monthly"), ids(fetch("""{"skus":["coins_100","vip_monthly","gems"]}""")))
        assertEquals(listOf("vip_monthly"), ids(fetch("""{"skus":["coins_100","vip_monthly"],"type":"subs"}""")))
        assertEquals(listOf("coins_100"), ids(fetch("""{"skus":["coins_100","vip_monthly"],"type":"in-app"}""")))
        val failure = fetch("{}")
        assertEquals("Product list cannot be empty", failure.getString("error"))
        assertEquals(0, failure.getJSONArray("products").length())
    }

    @Test
    fun finishTransactionByTokenOrByIdentityAmongThePurchases() {
        assertTrue(iap.initConnection())
        assertEquals("Item not owned: token-1", finish("""{"purchaseToken":"token-1"}""", isConsumable = true))
        iap.store.addPurchase(PurchaseAndroid("order-1", "GPA.1", "token-1"))
        iap.store.addPurchase(PurchaseAndroid("order-2", "GPA.2", "token-2"))
        // Matching is by purchaseToken: consuming token-1 removes it, so finishing it again fails.
        // GPA.2 and order-2 each resolve to the token-2 purchase, and acknowledging keeps it
        // owned, so the second finish succeeds.
        assertEquals("success", finish("""{"purchaseToken":"token-1"}""", isConsumable = true))
        assertEquals("Item not owned: token-1", finish("""{"purchaseToken":"token-1"}""", isConsumable = true))
        assertEquals("success", finish("""{"transactionId":"GPA.2"}"""))
        assertEquals("success", finish("""{"id":"order-2"}"""))
    }

    @Test
    fun finishTransactionNeedsExactlyOneMatchingPurchase() {
        assertTrue(iap.initConnection())
        iap.store.addPurchase(PurchaseAndroid("order-2", "GPA.2", "token-2"))
        iap.store.addPurchase(PurchaseAndroid("order-3", "GPA.3", "token-3"))
        assertEquals("Purchase not found for the supplied transaction identity", finish("""{"id":"order-9"}"""))
        // order-2 and GPA.3 name two different purchases, and blank or empty fields count as
        // absent.
        assertEquals("Multiple purchases matched the supplied transaction identity", finish("""{"id":"order-2","transactionId":"GPA.3"}"""))
        assertEquals("purchaseToken, transactionId, or id is required", finish("""{"id":" ","transactionId":"","purchaseToken":""}"""))
    }

    @Test
    fun deepLinkToSubscriptionsOpensPlaysPage() {
        assertTrue(iap.initConnection())
        val page = "https://play.google.com/store/account/subscriptions?package="
        assertEquals("success", outcome(iap.deepLinkToSubscriptionsSync("""{"packageNameAndroid":"com.other","skuAndroid":"vip_monthly"}""")))
        // nextStartedActivity takes started intents one by one; with no options the link uses the
        // app's own package and no sku.
        assertEquals("${page}com.other&sku=vip_monthly", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("success", outcome(iap.deepLinkToSubscriptionsSync("")))
        assertEquals("${page}com.syvora.game", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun billingChoiceInfoTakesTheGivenParamsOrTheDefaults() {
        assertTrue(iap.initConnection())
        val square = JSONObject(iap.getBillingChoiceInfoAndroid(
            """{"billingProgram":"billing-choice","playBillingChoiceImageLayout":"square","userLocale":"de-DE"}"""))
        assertEquals("https://play.example/billing-choice-square.png?hl=de-DE", square.getString("playBillingChoiceImageUrl"))
        assertEquals("Play Points", square.getString("playBillingLoyaltyInfo"))
        // A blank locale adds no hl parameter, and missing program and layout fall back to
        // billing-choice and the 4x1 image; external has no BillingProgramAndroid entry.
        val defaults = JSONObject(iap.getBillingChoiceInfoAndroid("""{"userLocale":" "}"""))
        assertEquals("https://play.example/billing-choice-4x1.png", defaults.getString("playBillingChoiceImageUrl"))
        assertEquals("Unknown billing program: external", outcome(iap.getBillingChoiceInfoAndroid("""{"billingProgram":"external"}""")))
    }
}
