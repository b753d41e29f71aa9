/*
 * Lets code that takes a () -> Unit trigger detachActiveListeners on one fixed GodotIap.
 */
package dev.hyo.godotiap

// Function reference to GodotIap.detachActiveListeners().
internal class DetachActiveListenersReference(
    private val receiver: GodotIap
) : () -> Unit {
    override fun invoke() {
        receiver.detachActiveListeners()
    }
}
