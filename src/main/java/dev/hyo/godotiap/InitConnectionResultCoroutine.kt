package dev.hyo.godotiap

import android.app.Activity
import dev.hyo.openiap.InitConnectionConfig
import dev.hyo.openiap.OpenIapProvider
import dev.hyo.openiap.store.OpenIapStore
import kotlinx.coroutines.CoroutineScope

internal class InitConnectionResultCoroutine(
    private val activity: Activity,
    private val iap: GodotIap,
    private val generation: Long,
    private val connectConfig: InitConnectionConfig,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // A fresh provider and store are built on every call. They reach iap only when the
        // connection succeeds, so a failed attempt leaves the current iap.store untouched.
        val provider = OpenIapProvider.create(activity)
        val store = OpenIapStore(provider)
        val listener = iap.dropListenerFor(generation)
        iap.attachListeners(provider, store, listener)
        return try {
            val connected = store.initConnection(connectConfig)
            if (connected) {
                iap.openIap = provider
                iap.store = store
                iap.dropListener = listener
            } else {
                // Best-effort cleanup; a failing endConnection is ignored.
                runCatching { store.endConnection() }
                iap.detachListeners(provider, store, listener)
            }
            connected
        } catch (e: Exception) {
            runCatching { store.endConnection() }
            iap.detachListeners(provider, store, listener)
            throw e
        }
    }
}
