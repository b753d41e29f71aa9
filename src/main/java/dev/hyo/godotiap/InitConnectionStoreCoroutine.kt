/*
 * Suspending callable that runs initConnection with the held config on whatever iap.store
 * currently references, returning its Boolean result and letting exceptions propagate.
 */
package dev.hyo.godotiap

import dev.hyo.openiap.InitConnectionConfig
import kotlinx.coroutines.CoroutineScope

internal class InitConnectionStoreCoroutine(
    private val iap: GodotIap,
    private val config: InitConnectionConfig,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = iap.store.initConnection(config)
}
