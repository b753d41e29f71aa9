package com.syvora.game

import android.app.Activity
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Does Godot's part, as the game's activity does: a real Godot whose onCreate runs Godot's own
 * plug-in registry over the app manifest, then onMainCreate on each plug-in once the view is up.
 */
object GodotHarness {
    fun start(): ActivityController<Activity> {
        // The registry is one per process and Robolectric keeps it between tests: start anew.
        GodotPluginRegistry::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val godot = Godot(activity)
        godot.onCreate(object : GodotHost {
            override fun getActivity() = activity
            override fun getGodot() = godot
        })
        GodotPluginRegistry.getPluginRegistry().allPlugins.forEach { it.onMainCreate(activity) }
        return controller
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> plugin(name: String) = GodotPluginRegistry.getPluginRegistry().getPlugin(name) as T
}
