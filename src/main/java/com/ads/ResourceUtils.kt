package com.ads

import android.content.Context
import android.graphics.drawable.Drawable
import io.github.aakira.napier.Napier

/**
 * 资源工具
 */
internal object ResourceUtils {

    /**
     * 根据资源名称获取attr类型的资源ID。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return resource ID。
     */
    fun getAttrId(mContext: Context, name: String?): Int {
        // getIdentifier returns 0, not Constants.INVALID_ID, when the name is not found.
        return mContext.resources.getIdentifier(name, "attr", mContext.packageName)
    }

    /**
     * 根据资源名称获取color类型的资源ID。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return resource ID。
     */
    fun getColorId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "color", mContext.packageName)
    }

    /**
     * 根据资源名称获取dimen类型的资源ID。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return resource ID。
     */
    fun getDimenId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "dimen", mContext.packageName)
    }

    /**
     * 根据资源名称获取drawable类型的资源ID。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return resource ID。
     */
    fun getDrawableId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "drawable", mContext.packageName)
    }

    /**
     * Returns null on any failure, including an asset missing under yhsdk/config/img.
     */
    fun loadAssetDrawable(context: Context, imgName: String): Drawable? {
        var drawable: Drawable? = null
        try {
            // 获取AssetManager实例
            val assetManager = context.assets
            // 通过AssetManager打开输入流
            val inputStream = assetManager.open("yhsdk/config/img/$imgName")
            // 使用Drawable.createFromStream创建Drawable对象
            drawable = inputStream.use { Drawable.createFromStream(it, null) }
        } catch (e: Throwable) {
            // Catches Throwable, so out-of-memory errors while decoding are swallowed too.
            Napier.e(e){ "getDrawableImg fail,$imgName" }
        }
        return drawable
    }

    /**
     * 根据资源名称获取id类型的资源ID。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return resource ID。
     */
    fun getIdentifierId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "id", mContext.packageName)
    }

    /**
     * 根据资源名称获取layout类型的资源ID。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return resource ID。
     */
    fun getLayoutId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "layout", mContext.packageName)
    }

    /**
     * 根据资源名称获取menu类型的资源ID。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return resource ID。
     */
    fun getMenuId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "menu", mContext.packageName)
    }

    /**
     * 根据资源名称获取String类型的资源ID。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return resource ID。
     */
    fun getStringId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "string", mContext.packageName)
    }

    /**
     * 根据资源名称获取String类型的资源值。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return 资源值，获取失败时为null。
     */
    fun getStringByName(mContext: Context, name: String): String? {
        // A missing name yields id 0. getString(0) then throws, and that becomes null here.
        return runCatching {
            mContext.getString(getStringId(mContext, name))
        }.getOrNull()
    }

    /**
     * 根据资源名称获取style类型的资源ID。
     *
     * @param mContext     上下文对象
     * @param name         资源名称
     * @return resource ID。
     */
    fun getStyleId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "style", mContext.packageName)
    }

    /**
     * Convert Dp to Px
     *
     * @param context  这个context.
     * @param dpValue  要转换的值.
     * @return 转换的值.
     */
    fun dpToPx(context: Context, dpValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input. At
        // density 2.75, 10dp gives 27.5 + 0.5 = 28. Negative input truncates toward zero instead,
        // so -10dp gives -27.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Convert Px to Dp
     *
     * @param context 这个context.
     * @param pxValue 要转换的值.
     * @return 转换的值.
     */
    fun pxToDp(context: Context, pxValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Same rounding in the other direction. At density 3, 100px gives 33.33 + 0.5, which
        // truncates to 33.
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * Convert Px to Sp
     *
     * @param context 这个context.
     * @param pxValue 要转换的值.
     * @return 转换的值.
     */
    fun pxToSp(context: Context, pxValue: Float): Int {
        // scaledDensity includes the user's font size setting, so the result changes with it.
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (pxValue / fontScale + 0.5f).toInt()
    }

    /**
     * Convert Sp to Px
     *
     * @param context 这个context.
     * @param spValue 要转换的值.
     * @return 转换的值.
     */
    fun spToPx(context: Context, spValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (spValue * fontScale + 0.5f).toInt()
    }
}
