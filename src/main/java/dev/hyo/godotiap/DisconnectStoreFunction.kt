/*
 * Adapts iap.disconnectStore into a no-argument callable that returns its Boolean result
 * unchanged.
 */
package dev.hyo.godotiap

internal class DisconnectStoreFunction(
    private val iap: GodotIap,
) : () -> Boolean {
    override fun invoke(): Boolean = iap.disconnectStore()
}
