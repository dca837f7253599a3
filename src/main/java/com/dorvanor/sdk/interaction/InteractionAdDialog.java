/*
 * Builds the pop-up's view tree once, in the constructor, and places it in a new Dialog each time
 * showDialog runs. The container holds the ad image in the centre, a round close button under it
 * and a small ad label in the lower-left corner. The public fields let the presenter reach and
 * reposition these views after the image loads. Show and dismiss events go out through one
 * DialogListener, which must be set before showDialog for onShow to reach it.
 */
package com.dorvanor.sdk.interaction;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvanor.sdk.R;
import com.dorvanor.sdk.util.DisplayUtil;

public class InteractionAdDialog {
    public Dialog dialog;
    public RelativeLayout container;
    public ImageView adImage;
    public ImageView closeButton;
    public DialogListener listener;
    /**
     * View id given to the ad image so the close button's BELOW rule can point at it; it must stay
     * unique inside the container.
     */
    public static final int IMAGE_VIEW_ID = 34601;


    public InteractionAdDialog(Context context) {
        buildLayout(context);
    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    public ImageView getAdImage() {
        return adImage;
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void buildLayout(Context context) {
        container = new RelativeLayout(context);
        container.setBackgroundColor(Color.TRANSPARENT);
        adImage = new ImageView(context);
        adImage.setId(IMAGE_VIEW_ID);
        // With adjustViewBounds the image keeps its aspect ratio while its bounds follow the max
        // limits below; on a 1080 x 1920 screen the caps come to 864 x 1536 px.
        adImage.setAdjustViewBounds(true);
        //弹框大小
        adImage.setMaxWidth((int) (DisplayUtil.getScreenWidth(context) * 0.8f));
        adImage.setMaxHeight((int) (DisplayUtil.getScreenHeight(context) * 0.8f));
        adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        adImage.setLayoutParams(adLayoutParams);

        closeButton = new ImageView(context);
        //关闭按钮大小
        int closeSize = DisplayUtil.dp2px(context, 23);
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
        closeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Puts the button under the image, centred horizontally and 27dp below the image's bottom
        // edge; the presenter swaps this for a bottom alignment when the image is nearly full
        // height.
        closeLayoutParams.addRule(RelativeLayout.BELOW, IMAGE_VIEW_ID);
        closeLayoutParams.topMargin = DisplayUtil.dp2px(context, 27);

        closeButton.setLayoutParams(closeLayoutParams);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setBackground(context.getResources().getDrawable(R.drawable.wgs_sdk_bg_circle));
        closeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.wgs_icon_close_white));

        TextView adMark = new TextView(context);
        adMark.setText(context.getResources().getString(R.string.bxm_sdk_ad_mark));
        adMark.setTextColor(context.getResources().getColor(R.color.white_4d));
        adMark.setBackgroundColor(context.getResources().getColor(R.color.black_1A));
        adMark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        int padding = DisplayUtil.dp2px(context, 3);
        int pTop = DisplayUtil.dp2px(context, 1);
        adMark.setPadding(padding, pTop, padding, pTop);
        RelativeLayout.LayoutParams adMarkParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adMarkParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        adMarkParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adMarkParams.leftMargin = DisplayUtil.dp2px(context, 20);
        adMarkParams.bottomMargin = DisplayUtil.dp2px(context, 20);
        adMark.setLayoutParams(adMarkParams);


        // Views are added in this order, so the label is drawn last and sits above the image where
        // they overlap.
        container.removeAllViews();
        container.addView(adImage);
        container.addView(closeButton);
        container.addView(adMark);
    }


    public void showDialog(Activity context) {
        // The content gets a full-width box as tall as the screen, while the window itself is
        // centred below with a wrap-content height.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.getScreenHeight(context));
        dialog = new Dialog(context, R.style.bxm_sdk_dialog);
        dialog.setContentView(container, rl);
        // Touches outside the content do not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        // Runs however the dialog goes away (cancel, dismiss, back), so onDismiss is the single
        // close notice.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialog.show();
        // onShow runs synchronously right after show(), so a listener set after this call misses
        // it.
        if (listener != null) {
            listener.onShow();
        }
    }

    /**
     * Does nothing before the first showDialog, because dialog is still null.
     */
    public void dismissDialog() {
        if (dialog != null) {
            // cancel() also dismisses, so onDismiss fires from here too.
            dialog.cancel();
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public interface DialogListener {
        void onDismiss();

        void onShow();
    }
}
