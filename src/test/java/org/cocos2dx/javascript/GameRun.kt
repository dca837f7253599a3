/*
 * Starts AppActivity under Robolectric and keeps every printed line that begins "evalString: ", so
 * tests can read what reached the game's JavaScript. lastCall parses the argument of the latest
 * matching call as JSON. The top-level await is the shared polling loop, letting main-looper work
 * and replies from other threads settle.
 */
package org.cocos2dx.javascript

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The game started as Android starts it, with what the game's JavaScript receives (the engine bridge prints it). */
class GameRun {
    private val js = CopyOnWriteArrayList<String>()
    val activity: AppActivity

    init {
        System.setOut(object : PrintStream(System.out, true) {
            override fun println(x: String?) {
                // System.out is replaced for the whole process. Each new GameRun wraps whatever
                // stream is current, so captures stack.
                if (x != null && x.startsWith("evalString: ")) js += x.removePrefix("evalString: ")
                super.println(x)
            }
        })
        activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
    }

    /** The argument of the last call of the game's JS function [name] (window.newCallNative.name(...)). */
    fun lastCall(name: String): JSONObject = await {
        // The text between the first '(' and a trailing ')' is parsed, so the call must carry one
        // JSON object as its only argument.
        js.lastOrNull { it.startsWith("window.newCallNative.$name(") }
    }.let { JSONObject(it.substringAfter('(').removeSuffix(")")) }
}

/** Runs the main looper, 0.1 s a step, until [get] gives a value (the SDK's replies and HTTP answers arrive on it). */
fun <T : Any> await(get: () -> T?): T {
    // Gives up after 20 s of wall time. Each round advances the looper clock 100 ms, then sleeps
    // 20 ms.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
