/*
 * Adapts one FeedAd, loaded by a NativeRenderAdChannel, to the SDK's self-render item. The view,
 * title, description, icon, image list and image mode are read straight from the FeedAd on each
 * call. registerViewForInteraction hands the container and clickable views to the FeedAd together
 * with a listener. That listener reports show and click through the channel and then forwards them
 * to the caller's listener, if one was given. Deeplink results skip the channel and go only to the
 * caller's listener.
 */
package com.dorvanor.sdk.bxm;

import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.sdk.BDAdvanceNativeRenderListener;
import com.dorvanor.sdk.BDAppNativeOnClickListener;
import com.dorvanor.sdk.base.BaseNativeRenderAdItem;
import com.dorvanor.sdk.feed.FeedAd;

import java.util.List;

public class FeedAdItem extends BaseNativeRenderAdItem {

    public FeedAd nativeAd;
    /**
     * Shared by all items from one load; it owns the reporter and reads the position id from its
     * wrapper.
     */
    public NativeRenderAdChannel channel;

    public FeedAdItem(NativeRenderAdChannel channel, FeedAd nativeAd) {
        this.channel = channel;
        this.nativeAd = nativeAd;
    }

    @Override
    public View getRenderItemView() {
        return nativeAd.getAdView();
    }

    @Override
    public String getItemDescription() {
        return nativeAd.getDescription();
    }

    @Override
    public String getItemIcon() {
        return nativeAd.getIcon();
    }

    @Override
    public List<String> getItemImageList() {
        return nativeAd.getImageList();
    }

    @Override
    public int getItemImageMode() {
        return nativeAd.getImageMode();
    }

    @Override
    public String getItemTitle() {
        return nativeAd.getTitle();
    }

    @Override
    public void registerViewForInteraction(ViewGroup container, List<View> clickableList, final BDAdvanceNativeRenderListener.AdInteractionListener listener) {
        nativeAd.registerViewForInteraction(container, clickableList, new FeedAd.FeedAdListener() {
            @Override
            public void onAdShow(FeedAd ad) {
                // The report is sent first, and a null caller listener skips only the forward,
                // never the report.
                channel.reportAdShow();

                if (null != listener) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onAdClicked(View view, FeedAd ad) {
                // This lets the listener stored by registerBdAppNativeOnClickListener be used for
                // the click that follows.
                registerAppNativeOnClickListener();
                channel.reportAdClick();
                if (null != listener) {
                    listener.onAdClicked(view);
                }
            }

            @Override
            public void onDeeplinkCallback(FeedAd ad, boolean success) {
                if (null != listener) {
                    listener.onDeeplinkCallback(success);
                }
            }
        });
    }

    @Override
    public void registerBdAppNativeOnClickListener(BDAppNativeOnClickListener listener) {
        setBdAppNativeOnClickListener(listener);
    }

    @Override
    public void destroy() {

    }

    @Override
    public void resume() {

    }

    @Override
    public String getSdkTag() {
        return "bxm_channel";
    }
}
