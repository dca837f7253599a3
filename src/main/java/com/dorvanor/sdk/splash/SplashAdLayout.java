/*
 * Builds the splash layout by inflating a resource into itself and keeping the image, countdown
 * text and video container found in it. A touch tracker is attached to the image view at
 * construction, and the screen point it returns is what click reporting reads later.
 */
package com.dorvanor.sdk.splash;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvanor.sdk.R;
import com.dorvanor.sdk.util.TouchTracker;

public class SplashAdLayout extends RelativeLayout {

    public TextView countdownView;
    public ImageView imageView;
    public final Context context;
    public FrameLayout videoContainer;
    public TouchTracker.ScreenPoint clickPoint;

    public SplashAdLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Inflating with this as root attaches the inflated views to this layout, so the lookups
        // below search its children.
        View view = inflate(context, R.layout.wgs_layout_splash_view, this);

        this.imageView = view.findViewById(R.id.bxm_sdk_iv_splash_ad);
        this.countdownView = view.findViewById(R.id.bxm_sdk_tv_splash_time);
        this.videoContainer = view.findViewById(R.id.fl_video_view);

        clickPoint = TouchTracker.getInstance().attach(imageView);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TouchTracker.ScreenPoint getScreenClickPoint() {
        return clickPoint;
    }

    public TextView getTextView() {
        return countdownView;
    }

    public FrameLayout getVideoFl() {
        return videoContainer;
    }
}
