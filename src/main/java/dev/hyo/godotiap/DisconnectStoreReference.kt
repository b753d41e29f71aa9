/*
 * Lets code that takes a () -> Boolean call disconnectStore on one fixed GodotIap and get its
 * result.
 */
package dev.hyo.godotiap

// Function reference to GodotIap.disconnectStore().
internal class DisconnectStoreReference(
    private val receiver: GodotIap
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.disconnectStore()
}
