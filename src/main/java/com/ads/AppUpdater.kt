/*
 * Drives Google Play in-app updates through one lazily created AppUpdateManager. requestUpdate
 * stores the force flag, queries update info, and when an update is available starts an IMMEDIATE
 * flow (forced) or a FLEXIBLE flow (not forced) on the main thread. startUpdate routes the
 * activity result for request code 6007 to a callback, and for FLEXIBLE it also registers a
 * listener that shows a bottom install popup once the download finishes. On resume, checkUpdate
 * reads the stored flag to either offer installing a finished download or restart a forced update.
 */
package com.ads

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

// AppUpdater：Google Play In-App Update 的编排。
//
// 流程：
//   onResume → 若已下载且非 force → showPopup；若 force 标记且更新仍在进行 → 重新 requestUpdate
//   requestUpdate(force) → addOnCompleteListener
//     - 若 UPDATE_AVAILABLE 则 startUpdate：立即更新（IMMEDIATE）或灵活更新（FLEXIBLE）
//   FLEXIBLE → registerListener(DOWNLOADED) → showPopup → completeUpdate()
//
// “force” 标记会被持久化，在 onResume 时读取。
internal class AppUpdater {

    /**
     * Returns silently when the manager could not be created. The force flag read here is the one
     * stored by the last requestUpdate.
     */
    fun checkUpdate() {
        val mgr = manager ?: return
        val isForce = MmkvStore.getInstance()!!.getBoolean(KEY_FORCE)
        logger.log { "onResume force:$isForce" }
        mgr.appUpdateInfo.addOnSuccessListener { info ->
            // 已下载的灵活更新：提示安装；仍在进行的强制更新：重新拉起
            if (info.installStatus() == InstallStatus.DOWNLOADED && !isForce) {
                showDownloadedPopup(mgr)
            }
            // A forced update that is still in progress is restarted, which launches the IMMEDIATE
            // flow again.
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS && isForce) {
                requestUpdate(isForce)
            }
        }
    }

    fun requestUpdate(forceUpdate: Boolean) {
        logger.log { "update start type:$forceUpdate" }
        val mgr = manager ?: return
        val kv = MmkvStore.getInstance()!!
        // The mode is stored before the asynchronous query, so checkUpdate on a later resume knows
        // which kind of update was requested.
        kv.putBoolean(KEY_FORCE, forceUpdate, true)
        mgr.appUpdateInfo.addOnCompleteListener { tsk ->
            onUpdateInfoTask(forceUpdate, mgr, tsk)
        }
    }

    private fun onUpdateInfoTask(forceUpdate: Boolean, mgr: AppUpdateManager, tsk: Task<AppUpdateInfo>) {
        // A failed info query only logs. Availability values other than UPDATE_AVAILABLE also end
        // here without starting a flow.
        if (!tsk.isSuccessful) {
            logger.log { "update complete err:${tsk.exception}" }
            return
        }
        val info = tsk.result
        logger.log { "update addOnSuccessListener type:$forceUpdate" }
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            logger.log { "update has update task, update type:$forceUpdate" }
            Delayer.postToMain {
                startUpdate(mgr, info, if (forceUpdate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE)
            }
        }
    }

    /** 更新下载完成后，在底部弹出提示条。 */
    fun showDownloadedPopup(mgr: AppUpdateManager) {
        Delayer.postToMain(ShowUpdatePopupAction(mgr))
    }

    /**
     * A posted action whose invoke shows the popup for the given manager.
     */
    class ShowUpdatePopupAction(private val manager: AppUpdateManager) : () -> Unit {
        override fun invoke() {
            show()
        }

        /** 下载完成后（DOWNLOADED），弹出底部栏并询问是否立即安装；只弹出一次。 */
        private fun show() {
            // popupShown lives in the shared companion and is never reset, so at most one popup
            // appears per process, whatever action posts it.
            if (popupShown) return

            val dv = ActivityHolder.currentActivity!!.window.decorView.rootView as ViewGroup
            val v = LayoutInflater.from(ActivityHolder.currentActivity)
                .inflate(ResourceUtils.getLayoutId(ActivityHolder.currentActivity!!, "example_res_update_popwindow"), null)
            // The popup spans the full width, is 58 dp tall after conversion to pixels, and is not
            // focusable.
            val pw = PopupWindow(v).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ResourceUtils.dpToPx(ActivityHolder.currentActivity!!, 58f)
                isFocusable = false
            }
            pw.showAtLocation(dv, Gravity.BOTTOM, 0, 0)

            v.findViewById<TextView>(ResourceUtils.getIdentifierId(ActivityHolder.currentActivity!!, "tv_pop_update"))!!
                .setOnClickListener {
                    completeUpdate(manager, it)
                }
            v.findViewById<TextView>(ResourceUtils.getIdentifierId(ActivityHolder.currentActivity!!, "tv_pop_cancel"))!!
                .setOnClickListener {
                    dismissPopup(pw, it)
                }

            // The flag is set only after the popup is shown and its buttons are wired, so an
            // exception earlier leaves it false and a later action tries again.
            popupShown = true
        }

        companion object {
            /** 立即安装：用户选择立即安装。 */
            fun completeUpdate(manager: AppUpdateManager, v: View) = manager.completeUpdate()

            /** 稍后安装：用户选择稍后安装。 */
            fun dismissPopup(pw: PopupWindow, v: View) = pw.dismiss()
        }
    }

    private companion object {
        private const val KEY_FORCE = "update_force"

        /**
         * The initializer runs once, on the first access to manager. A failure is reported and
         * null is cached, so every later call to checkUpdate or requestUpdate returns early.
         */
        val managerLazy = lazy(UpdateManagerInitializer.instance)
        val manager get() = managerLazy.value

        private class UpdateManagerInitializer : () -> AppUpdateManager? {
            override fun invoke(): AppUpdateManager? = kotlin.runCatching {
                AppUpdateManagerFactory.create(ActivityHolder.currentActivity!!)
            }.getOrElse {
                ErrorReporter.report(it)
                null
            }

            companion object {
                val instance = UpdateManagerInitializer()
            }
        }

        @Volatile
        private var popupShown: Boolean = false

        val logger = Logger(AppUpdater::class)

        /**
         * Receives the activity result registered for request code 6007 in startUpdate.
         */
        class StartUpdateCallback(
            private val listener: InstallStateUpdatedListener?,
            private val manager: AppUpdateManager,
            private val type: Int,
            private val appUpdater: AppUpdater) : (Int, OnActivityResultData, EventHandlerContext) -> Unit {
            override fun invoke(requestCode: Int, data: OnActivityResultData, s: EventHandlerContext) {
                onInstallResult(requestCode, data, s)
            }

            fun onInstallResult(requestCode: Int, data: OnActivityResultData, s: EventHandlerContext) {
                // Other result codes are ignored. When a listener exists (FLEXIBLE), cancel or
                // failure unregisters it. Otherwise, for IMMEDIATE, the update is requested again
                // with force=true, so the full-screen flow reappears until accepted.
                when (data.respCode) {
                    Activity.RESULT_OK -> {
                        logger.log { "startUpdate update OK" }
                    }
                    Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER -> {
                        logger.log { "startUpdate cancel or update fail type:$type" }
                        listener?.let(manager::unregisterListener)
                            ?: run {
                                if (type == AppUpdateType.IMMEDIATE) appUpdater.requestUpdate(true)
                            }
                    }
                }
            }
        }

        /**
         * 开始更新的实际流程。
         * IMMEDIATE：全屏更新流程；
         * FLEXIBLE：注册安装状态监听，下载完成后弹出提示条。
         */
        fun AppUpdater.startUpdate(manager: AppUpdateManager, info: AppUpdateInfo, updateType: Int) {
            // Only FLEXIBLE gets a listener. The lambda reads the captured variable, which is
            // assigned before any callback can run, so the listener can unregister itself.
            logger.log { "start Update type:$updateType" }
            var listener: InstallStateUpdatedListener? = null
            when (updateType) {
                AppUpdateType.FLEXIBLE -> {
                    listener = InstallStateUpdatedListener { state ->
                        onInstallStateChanged(this, manager, listener, state)
                    }
                    manager.registerListener(listener)
                }
            }
            // The callback is registered and mapped to 6007 before the flow starts, and the same
            // code is passed to startUpdateFlowForResult so the result reaches it.
            mapCodeToEvent(6007, EventDispatcher2.registry.register(StartUpdateCallback(listener, manager, updateType, this)))

            manager.startUpdateFlowForResult(info, updateType, ActivityHolder.currentActivity!!, 6007)
        }

        private fun onInstallStateChanged(appUpdater: AppUpdater, manager: AppUpdateManager, listener: InstallStateUpdatedListener?, state: InstallState) {
            // Intermediate states are ignored. On DOWNLOADED the popup is posted and the listener
            // is removed, so this fires once per flow.
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                logger.log { "startUpdate InstallStateUpdatedListener downloaded" }
                appUpdater.showDownloadedPopup(manager)
                listener?.let(manager::unregisterListener)
            }
        }
    }
}
