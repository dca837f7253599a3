/*
 * Shows a modal dialog that holds either an HTML notice or an app-update prompt, built from a
 * layout resource looked up by name. onCreate inflates the layout, finds the content, title and
 * button views by identifier name, wires the buttons and sizes the window. show() prepares the
 * text on a pool thread, where HTML is parsed, and applies it to the views through a task posted
 * to the main thread. The force flag limits how the user can leave: a forced notice hides OK, and
 * a forced update never shows cancel. The view fields are @Volatile and are read inside the tasks
 * posted from show.
 */
package com.ads

import android.app.Dialog
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/**
 * text is the notice HTML used only when isUpdate is false, and url is opened only when isUpdate
 * is true.
 */
class NoticeDialog(
    text: String,
    val force: Boolean,
    private val url: String?,
    val isUpdate: Boolean
) : Dialog(ActivityHolder.currentActivity!!) {
    private var message: String = text

    @Volatile
    var contentView: TextView? = null

    @Volatile
    var okButton: TextView? = null

    @Volatile
    var cancelButton: TextView? = null

    @Volatile
    var titleView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot close the dialog, so only the buttons can end
        // it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val layoutId = ResourceUtils.getLayoutId(context, "brandon_res_notice_dialog")
        val contentView = layoutInflater.inflate(layoutId, null)
        try {
            // If the content view is missing, onCreate returns before the window setup and
            // setContentView, so the dialog shows without this layout.
            val content = contentView.findViewById<TextView?>(ResourceUtils.getIdentifierId(context, "tv_notice_content"))
                ?: return
            this.contentView = content
            this.okButton = contentView.findViewById(ResourceUtils.getIdentifierId(context, "tv_notice_ok"))
            this.cancelButton = contentView.findViewById(ResourceUtils.getIdentifierId(context, "tv_notice_cancel"))
            this.titleView = contentView.findViewById(ResourceUtils.getIdentifierId(context, "tv_notice_title"))
            this.okButton?.setOnClickListener(::onOkClicked)
            this.cancelButton?.setOnClickListener { dismiss() }
        } catch (t: Throwable) {
            // A failed lookup takes the same early return, skipping the window setup and
            // setContentView.
            ErrorReporter.report(t)
            return
        }
        val lp = this.window!!.attributes
        // The window sizes to the inflated layout.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        this.window!!.attributes = lp
        // A transparent window background lets the inflated layout's own background and shape
        // show.
        this.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(contentView)
    }

    override fun show() {
        val isUpdate = this.isUpdate
        // HTML parsing runs off the main thread, and every view change is posted back to the main
        // thread.
        Delayer.postToPool {
            if (isUpdate) {
                Delayer.postToMain {
                    titleView?.let {
                        it.text = ResourceUtils.getStringByName(
                            ActivityHolder.currentActivity!!, "brandon_res_text_ui_update_title"
                        )
                    }
                    contentView?.let {
                        it.text = ResourceUtils.getStringByName(
                            ActivityHolder.currentActivity!!, "brandon_res_text_ui_update_content"
                        )
                    }
                    // The cancel button is shown only for an update that is not forced.
                    if (!force) cancelButton?.visibility = View.VISIBLE
                }
            } else {
                // Rewrite right alignment to end alignment before the HTML is parsed.
                val corrected = RIGHT_HTML_ALIGN.replace(message, "text-align:end")
                // API 24 and later use the compact flag; older versions fall back to the
                // deprecated one-argument form.
                val html: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(corrected, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    @Suppress("DEPRECATION")
                    Html.fromHtml(corrected)
                }
                Delayer.postToMain {
                    contentView?.let {
                        it.text = html
                    }
                    // LinkMovementMethod makes links in the parsed HTML clickable.
                    contentView?.let { it.movementMethod = LinkMovementMethod.getInstance() }
                    // A forced notice hides OK but keeps its space.
                    okButton?.visibility = (if (force) View.INVISIBLE else View.VISIBLE)
                }
            }
        }
        super.show()
    }

    /**
     * For an update, OK opens the url in a viewing activity and leaves the dialog open, so a
     * forced update stays on screen.
     */
    private fun onOkClicked(view: View) {
        if (isUpdate) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            ActivityHolder.currentActivity!!.startActivity(intent)
        } else {
            dismiss()
        }
    }

    companion object {
        // Matches a CSS right alignment in the notice HTML.
        private val RIGHT_HTML_ALIGN = Regex("text-align\\s*:\\s*right")
    }
}
