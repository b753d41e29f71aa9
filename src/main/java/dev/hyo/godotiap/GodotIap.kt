package dev.hyo.godotiap

import dev.hyo.openiap.BillingProgramAndroid
import dev.hyo.openiap.InitConnectionConfig
import dev.hyo.openiap.OpenIapProvider
import dev.hyo.openiap.store.OpenIapStore
import kotlinx.coroutines.runBlocking
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * In-app purchases as a Godot Android plugin. The methods that hand on to the suspending
 * functions of this package carry the suffix Sync: they return once the function has.
 */
class GodotIap(godot: Godot) : GodotPlugin(godot) {
    lateinit var openIap: OpenIapProvider
    lateinit var store: OpenIapStore

    /** The drop listener of the connection in use; null while none is. */
    var dropListener: (() -> Unit)? = null

    /** Each fresh connection takes the next generation; only the newest one's drop ends it. */
    private var generation = 0L

    override fun getPluginName() = "GodotIap"

    override fun getPluginSignals() = setOf(SignalInfo("products_fetched", String::class.java))

    // GodotPlugin's emitSignal is protected; the functions of this package emit through this one.
    public override fun emitSignal(signalName: String, vararg signalArgs: Any?) =
        super.emitSignal(signalName, *signalArgs)

    /** Connects a fresh store, or reuses the store in use while it is connected. */
    @UsedByGodot
    fun initConnection(): Boolean {
        val config = InitConnectionConfig()
        return try {
            if (dropListener != null) {
                runBlocking(block = InitConnectionStoreCoroutine(this, config))
            } else {
                val activity = activity ?: return false
                runBlocking(block = InitConnectionResultCoroutine(activity, this, ++generation, config))
            }
        } catch (e: Exception) {
            GodotIapLog.failure("initConnection", e)
            false
        }
    }

    @UsedByGodot
    fun endConnection(): Boolean = disconnect()

    /** Ends the connection of the given generation, only while it is the one in use. */
    fun endConnection(generation: Long) {
        if (generation == this.generation) disconnect()
    }

    private fun disconnect(): Boolean {
        runCatching(DetachActiveListenersReference(this))
        return runCatching(DisconnectStoreReference(this)).getOrDefault(false)
    }

    @UsedByGodot
    fun fetchProductsSync(requestJson: String): String = runBlocking { fetchProducts(requestJson) }

    @UsedByGodot
    fun finishTransactionSync(purchaseJson: String, isConsumable: Boolean): String =
        runBlocking { finishTransaction(purchaseJson, isConsumable) }

    @UsedByGodot
    fun deepLinkToSubscriptionsSync(optionsJson: String): String =
        runBlocking { deepLinkToSubscriptions(optionsJson) }

    @UsedByGodot
    fun getBillingChoiceInfoAndroid(paramsJson: String): String =
        runBlocking(block = GetBillingChoiceInfoAndroidCoroutine(paramsJson, this))

    fun dropListenerFor(generation: Long): () -> Unit = { dropListener(generation) }

    fun attachListeners(provider: OpenIapProvider, store: OpenIapStore, listener: () -> Unit) =
        store.addDisconnectListener(listener)

    fun detachListeners(provider: OpenIapProvider, store: OpenIapStore, listener: () -> Unit) =
        store.removeDisconnectListener(listener)

    fun detachActiveListeners() {
        dropListener?.let { detachListeners(openIap, store, it) }
        dropListener = null
    }

    fun disconnectStore(): Boolean = store.endConnection()

    fun connectedProviderStoreId(): String? = if (dropListener != null) openIap.storeId else null

    fun mapBillingProgram(value: String): BillingProgramAndroid =
        BillingProgramAndroid.entries.firstOrNull { it.toJson() == value }
            ?: throw IllegalArgumentException("Unknown billing program: $value")
}
