package dev.hyo.godotiap

/**
 * Ends the store connection that belongs to the given listener generation.
 */
internal fun GodotIap.dropListener(generation: Long) {
    // The generation is passed through unchanged to endConnection.
    endConnection(generation)
}
