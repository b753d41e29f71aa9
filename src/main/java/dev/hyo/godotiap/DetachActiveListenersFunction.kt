/*
 * Wraps iap.detachActiveListeners as a no-argument callable that delegates on each invocation.
 */
package dev.hyo.godotiap

internal class DetachActiveListenersFunction(
    private val iap: GodotIap,
) : () -> Unit {
    override fun invoke() = iap.detachActiveListeners()
}
