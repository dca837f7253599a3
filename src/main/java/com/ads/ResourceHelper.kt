/*
 * Gathers resource-id lookups, asset drawable loading, string-resource reading and unit
 * conversions for Android. Each lookup resolves a name in the app's own package through
 * Resources.getIdentifier, with the type argument produced by StringDecoder.a, and
 * getStringResource builds on findResourceIdI. Drawable and string loading turn failures into
 * null. Conversions scale by display density and add 0.5 before truncating, so 10 dp at density
 * 2.75 gives 27.5 + 0.5 = 28 px.
 */
package com.ads

import android.content.Context
import android.graphics.drawable.Drawable
import io.github.aakira.napier.Napier

/**
 * Android resource, drawable, string, and density helpers.
 */
object ResourceHelper {

    /**
     * getIdentifier returns 0 when nothing matches, so callers of this lookup and the next three
     * must treat 0 as not found.
     */
    fun findResourceIdA(context: Context, name: String): Int = context.resources.getIdentifier(name, StringDecoder.a(byteArrayOf(), byteArrayOf(10)), context.packageName)
    fun findResourceIdB(context: Context, name: String): Int = context.resources.getIdentifier(name, StringDecoder.a(byteArrayOf(), byteArrayOf(10)), context.packageName)
    fun findResourceIdC(context: Context, name: String): Int = context.resources.getIdentifier(name, StringDecoder.a(byteArrayOf(), byteArrayOf(10)), context.packageName)
    fun findResourceIdD(context: Context, name: String): Int = context.resources.getIdentifier(name, StringDecoder.a(byteArrayOf(), byteArrayOf(10)), context.packageName)

    /**
     * Loads a drawable from the app's assets; returns `null` and logs the error on failure.
     */
    fun loadDrawable(context: Context, name: String): Drawable? {
        // One try block covers both opening the asset and decoding it, so either failure reaches
        // the catch.
        return try {
            // use closes the asset stream once decoding finishes, even if createFromStream throws.
            context.assets.open(StringDecoder.a(byteArrayOf(), byteArrayOf()) + name).use { Drawable.createFromStream(it, null) }
        } catch (error: Throwable) {
            // The log text comes from LoadFailureMessage, which appends the asset name.
            Napier.e(error, message = LoadFailureMessage(name))
            null
        }
    }

    /**
     * Unlike its neighbours, this lookup passes a non-empty first array to StringDecoder.a, so its
     * type argument can differ.
     */
    fun findResourceIdF(context: Context, name: String): Int = context.resources.getIdentifier(name, StringDecoder.a(byteArrayOf(115, 110), byteArrayOf(10)), context.packageName)
    fun findResourceIdG(context: Context, name: String): Int = context.resources.getIdentifier(name, StringDecoder.a(byteArrayOf(), byteArrayOf(10)), context.packageName)
    fun findResourceIdH(context: Context, name: String): Int = context.resources.getIdentifier(name, StringDecoder.a(byteArrayOf(), byteArrayOf(10)), context.packageName)
    fun findResourceIdI(context: Context, name: String): Int = context.resources.getIdentifier(name, StringDecoder.a(byteArrayOf(), byteArrayOf(10)), context.packageName)

    /** Looks up a string resource by name. */
    fun getStringResource(context: Context, name: String): String? { 
        // A 0 id from findResourceIdI makes getString throw Resources.NotFoundException, which the
        // catch turns into null.
        return try { 
            context.getString(findResourceIdI(context, name)) 
        } catch (_: Throwable) { 
            null 
        } 
    }

    fun findResourceIdK(context: Context, name: String): Int = context.resources.getIdentifier(name, StringDecoder.a(byteArrayOf(), byteArrayOf(10)), context.packageName)

    /** Converts density-independent pixels to physical pixels. */
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Converts physical pixels to density-independent pixels. */
    fun pxToDp(context: Context, px: Float): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()

    /** Converts physical pixels to scale-independent pixels. */
    fun pxToSp(context: Context, px: Float): Int = (px / context.resources.displayMetrics.scaledDensity + 0.5f).toInt()

    /** Converts scale-independent pixels to physical pixels. */
    fun spToPx(context: Context, sp: Float): Int = (sp * context.resources.displayMetrics.scaledDensity + 0.5f).toInt()
}
