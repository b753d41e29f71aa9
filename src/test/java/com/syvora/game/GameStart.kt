package com.syvora.game

import android.app.Activity
import java.io.File
import org.godotengine.godot.Dictionary
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start (not a test: the test command leaves it out). Godot's part as GodotHarness does it,
 * then the calls of the input file (-Dcalls, default example/calls.json), each made by name as
 * GDScript makes it: {"plugin", "method", "args"}, or {"prefs"} to store what the consent SDK
 * stores. Each result is printed with what the plug-ins and stand-ins logged on the way.
 */
@RunWith(RobolectricTestRunner::class)
class GameStart {
    @Test
    fun run() {
        val activity = GodotHarness.start().get()
        val registry = GodotPluginRegistry.getPluginRegistry()
        val calls = JSONArray(File(System.getProperty("calls", "example/calls.json")).readText())
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val logged = ShadowLog.getLogs().size
            call.optJSONObject("prefs")?.let { prefs ->
                val editor = activity.getSharedPreferences(activity.packageName + "_preferences", Activity.MODE_PRIVATE).edit()
                prefs.keys().forEach { key ->
                    when (val value = prefs.get(key)) {
                        is Int -> editor.putInt(key, value)
                        else -> editor.putString(key, value.toString())
                    }
                }
                editor.commit()
                println("prefs $prefs")
            }
            if (!call.has("method")) continue
            val plugin = GodotHarness.plugin<GodotPlugin>(call.getString("plugin"))
            val method = plugin.javaClass.methods.single {
                it.name == call.getString("method") && it.isAnnotationPresent(UsedByGodot::class.java)
            }
            val args = call.optJSONArray("args") ?: JSONArray()
            val values = method.parameterTypes.mapIndexed { n, type -> godotValue(args.get(n), type) }
            val result = method.invoke(plugin, *values.toTypedArray())
            println("${plugin.pluginName}.${method.name}(${values.joinToString()}) -> $result")
            ShadowLog.getLogs().drop(logged).forEach { println("    ${it.tag}: ${it.msg ?: it.throwable?.message}") }
        }
        registry.allPlugins.forEach { it.onMainDestroy() }
        println("onMainDestroy: " + ShadowLog.getLogsForTag("SugarAnalytics").last().msg)
    }

    /** A JSON value as Godot hands it to Java: ints as the parameter's type (64-bit in a Dictionary). */
    private fun godotValue(value: Any?, type: Class<*>): Any? = when {
        value == JSONObject.NULL -> null
        type == Int::class.javaPrimitiveType -> (value as Number).toInt()
        type == Long::class.javaPrimitiveType -> (value as Number).toLong()
        type == String::class.java -> value.toString()
        value is JSONObject -> Dictionary().apply { value.keys().forEach { put(it, godotValue(value.get(it), Any::class.java)) } }
        value is Int -> value.toLong()
        else -> value
    }
}
