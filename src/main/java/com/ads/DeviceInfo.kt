/*
 * Reads facts about the device and the running app, mostly through ActivityHolder.currentActivity,
 * which most methods dereference with !! and so need set before they are called. Methods wrapped
 * in try return a fallback (null, empty, false or a decoded string) when the activity is missing
 * or a system call throws, while isLandscape and isTablet let exceptions propagate. The device ID
 * is computed once and persisted in MmkvStore under CacheKeys.deviceId, so later calls return the
 * stored value. Failures are logged through Napier with message objects that build their text only
 * when the log is written.
 */
package com.ads

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Insets
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager
import android.view.WindowMetrics
import io.github.aakira.napier.Napier
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt

object DeviceInfo {

    /**
     * Looks up the launcher icon's resource id from ApplicationInfo and decodes it as a bitmap;
     * any Throwable yields null, and decodeResource itself returns null when the resource can't be
     * decoded as a bitmap.
     */
    fun getAppIcon(): Bitmap? {
        var drawToBitmap: Bitmap? = null
        try {
            val iconId = ActivityHolder.currentActivity!!.packageManager.getApplicationInfo(ActivityHolder.currentActivity!!.packageName, 0).icon
            drawToBitmap = BitmapFactory.decodeResource(ActivityHolder.currentActivity!!.resources, iconId)
        } catch (t: Throwable) {
            // no icon available, fall through with null
        }

        return drawToBitmap
    }

    /**
     * Resolves the label resource through the activity's resources; only Exception is caught, and
     * any failure returns an empty string.
     */
    fun getAppName(): String {
         return try {
            val pInfo = ActivityHolder.currentActivity!!.packageManager
                .getPackageInfo(ActivityHolder.currentActivity!!.packageName, 0)
            ActivityHolder.currentActivity!!.resources.getString(pInfo.applicationInfo!!.labelRes)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * The cached value short-circuits everything, so whichever ID is stored first stays fixed for
     * as long as the store keeps it.
     */
    fun getDeviceId(): String {
        val value: String
        // getInstance()!! is outside any try, so an uninitialised store throws here.
        val sharedPref = MmkvStore.getInstance()!!
        val localValue = sharedPref.getString(CacheKeys.deviceId)
        if (localValue != null) {
            return localValue
        }

        // Starting from an empty string means a failed lookup falls into the UUID branch below.
        var androidId: String? = ""

        try {
            androidId = Settings.Secure.getString(
                ActivityHolder.currentActivity!!.contentResolver,
                StringDecoder.decode(byteArrayOf(), byteArrayOf())
            )
        } catch (throwable: Throwable) {
            Napier.e(throwable, StringDecoder.decode(byteArrayOf(), byteArrayOf()), DeviceIdMessage)
        }
        // The Android ID is replaced by a random UUID when it is null, empty, equal to one decoded
        // string or matched by a regex built from another.
        if (androidId.isNullOrEmpty() || StringDecoder.decode(byteArrayOf(), byteArrayOf()) == androidId || Regex(StringDecoder.decode(byteArrayOf(), byteArrayOf(10))).containsMatchIn(androidId)) {
            val uuid = UUID.randomUUID().toString()
            value = (uuid)
        }else {
            value = (androidId)
        }
        // Both branches are persisted here, so a random UUID is created at most once per stored
        // key.
        val sharedPrefMutable = MmkvStore.getInstance()!!
        sharedPrefMutable.putString(CacheKeys.deviceId, value)
        return value
    }

    /**
     * The check is case-sensitive: manufacturer "Google" with model "Pixel 7" gives
     * capitalize("Google") + " Pixel 7", while a model starting with the manufacturer is passed to
     * capitalize alone, so the brand isn't doubled.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * Joins versionName and the version code with a dot, e.g. "1.2" and 34 give "1.2.34"; below P
     * the int versionCode is read, from P on longVersionCode.
     */
    fun getAppVersion(): String {
        return try {
            val info: PackageInfo
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                info = ActivityHolder.currentActivity!!.packageManager
                    .getPackageInfo(ActivityHolder.currentActivity!!.packageName, PackageManager.GET_CONFIGURATIONS)

                info.versionName + "." + info.versionCode.toString()
            } else {
                info = ActivityHolder.currentActivity!!.packageManager
                    .getPackageInfo(ActivityHolder.currentActivity!!.packageName, PackageManager.GET_CONFIGURATIONS)
                info.versionName + "." + info.longVersionCode.toString()
            }
        } catch (throwable: Throwable) {
            Napier.e(throwable, StringDecoder.decode(byteArrayOf(), byteArrayOf()), AppVersionMessage)
            // On any failure the logged call returns a decoded fallback string instead of
            // throwing.
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
        }
    }

    /**
     * Width and height are concatenated with an empty separator, so 1080 by 2211 becomes
     * "10802211".
     */
    fun getScreenSize(): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val wm: WindowManager = ActivityHolder.currentActivity!!.windowManager
                val windowMetrics: WindowMetrics = wm.getCurrentWindowMetrics()
                val windowInsets = windowMetrics.windowInsets

                // Insets are taken ignoring visibility, so system bars are subtracted even while
                // hidden.
                val insets: Insets = windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
                )

                // Example: bounds 1080x2400 with top 63 and bottom 126 insets leave 1080 by 2211.
                val insetsWidth: Int = insets.right + insets.left
                val insetsHeight: Int = insets.top + insets.bottom

                val b: Rect = windowMetrics.bounds
                "" + (b.width() - insetsWidth) + "" + (b.height() - insetsHeight)
            } else {
                // Before R, the default display's metrics are used without subtracting insets.
                val metrics = DisplayMetrics()
                ActivityHolder.currentActivity!!.windowManager.defaultDisplay.getMetrics(metrics)
                "" + metrics.widthPixels + "" + metrics.heightPixels
            }
        } catch (throwable: Throwable) {
            Napier.e(throwable, StringDecoder.decode(byteArrayOf(), byteArrayOf()), ScreenSizeMessage)
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
        }
    }

    /**
     * isTopTask is consulted only when the process check returns false.
     */
    fun isAppForeground(): Boolean {
        return isForegroundProcess() || isTopTask()
    }

    /**
     * Only a process whose name equals the package name counts, so secondary processes with a
     * suffixed name never match; a null list, failed cast or any Throwable gives false.
     */
    fun isForegroundProcess(): Boolean {
        return try {
            val service = ActivityHolder.currentActivity!!.getSystemService(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
            val am = service as ActivityManager
            val packageName = ActivityHolder.currentActivity!!.packageName
            val procInfos = am.runningAppProcesses
            if (procInfos == null) {
                return false
            }
            for (processInfo in procInfos) {
                if (processInfo.processName == packageName) {
                    if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true
                    }
                }
            }
            false
        } catch (t: Throwable) {
            false
        }
    }

    fun isTopTask(): Boolean {
        return try {
            val service = ActivityHolder.currentActivity!!.getSystemService(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
            val am = service as ActivityManager
            // Asks for a single task, so only the top one is compared; a null topActivity compares
            // unequal and gives false.
            val taskInfo = am.getRunningTasks(1)
            if (!taskInfo.isEmpty()) {
                val top = taskInfo[0].topActivity
                return top?.packageName == ActivityHolder.currentActivity!!.packageName
            }
            false
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Only ORIENTATION_LANDSCAPE yields true; undefined or other values count as not landscape.
     */
    fun isLandscape(): Boolean{
        val orientation = ActivityHolder.currentActivity!!.resources.configuration.orientation
        return when (orientation) {
            Configuration.ORIENTATION_PORTRAIT ->
                //portrait
                false
            Configuration.ORIENTATION_LANDSCAPE ->
                true
            else -> false
        }
    }


    fun isTablet(context: Context): Boolean {
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        // Infix and binds tighter than >=, so the masked size class is compared, making LARGE and
        // XLARGE layouts tablets.
        var isTablet: Boolean =
            context.resources.configuration.screenLayout and
                    Configuration.SCREENLAYOUT_SIZE_MASK >=
                    Configuration.SCREENLAYOUT_SIZE_LARGE

        val wmStub = StringDecoder.decode(byteArrayOf(), byteArrayOf(10))
        // The service comes from the passed Context, not ActivityHolder; a failed cast throws out
        // of this method.
        val wm = context.getSystemService(wmStub) as WindowManager

        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        val dm = DisplayMetrics()
        wm.defaultDisplay.getMetrics(dm)
        // Int divided by Float keeps fractions: 1200/240 and 1920/240 give 5 and 8 inches,
        // diagonal about 9.43, a tablet; 1080/400 and 2400/400 give about 6.58, not one.
        val widthInches: Double = (dm.widthPixels / dm.xdpi).toDouble()
        val heightInches: Double = (dm.heightPixels / dm.ydpi).toDouble()
        val diagonalInches = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))

        if (isTablet || diagonalInches >= 7.0) {
            isTablet = true
        }
        return isTablet
    }
}
