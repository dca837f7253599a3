/*
 * Wraps one loaded NativeExpressAd as an item the surrounding SDK can display, and passes its
 * events to the NativeExpressAdChannel that created it. renderItem must be called to install the
 * event listener and start rendering. Render success and failure then reach the channel, which
 * notifies the BDAdvanceNativeExpressAd it currently holds. Show and click go through the
 * channel's reporting methods. A click also calls registerAppNativeOnClickListener, so the
 * listener installed by setBDAdvanceNativeExpressListener can receive download and activity-closed
 * callbacks.
 */
package com.dorvanor.sdk.bxm;

import android.view.View;

import com.dorvanor.sdk.BDAdvanceNativeExpressAd;
import com.dorvanor.sdk.BDAdvanceNativeExpressAdItem;
import com.dorvanor.sdk.BDAppNativeOnClickListener;
import com.dorvanor.sdk.base.BaseNativeExpressAdItem;
import com.dorvanor.sdk.express.NativeExpressAd;

public class ExpressAdItem extends BaseNativeExpressAdItem {

    /**
     * Shared by every item built from the same load; it holds the slot, context and wrapper used
     * for reports.
     */
    public NativeExpressAdChannel channel;
    public NativeExpressAd expressAd;

    public ExpressAdItem(NativeExpressAdChannel channel, NativeExpressAd expressAd) {
        this.channel = channel;
        this.expressAd = expressAd;
    }

    @Override
    public View getExpressItemView() {
        return expressAd.getExpressAdView();
    }

    @Override
    public void destroy() {

    }

    @Override
    public void renderItem() {
        // The listener is set before render() is called, so render results raised by that call
        // already find it in place.
        expressAd.setExpressAdListener(new NativeExpressAd.ExpressAdListener() {
            @Override
            public void onAdShow() {
                channel.reportAdShow();
            }

            @Override
            public void onAdClicked() {
                registerAppNativeOnClickListener();
                channel.reportAdClick();
            }

            @Override
            public void onAdClose(View view) {

            }

            @Override
            public void onDeeplinkCallback(boolean success) {
                channel.handleDeeplinkCallback(success);
            }

            @Override
            public void onRenderSuccess(View view) {
                // The rendered view goes to the channel, which forwards it as a render success
                // with width and height of 0.
                channel.registerAdView(view);
            }

            @Override
            public void onRenderFail(View view) {
                channel.handleRenderFail(view);
            }
        });
        expressAd.render();
    }

    @Override
    public String getSdkTag() {
        return "bxm_channel";
    }

    @Override
    public int getChannelType() {
        return -1;
    }

    @Override
    public void setBDAdvanceNativeExpressListener(final BDAdvanceNativeExpressAdItem.ExpressAdInteractionListener expressListener) {
        // Each callback checks expressListener for null, so passing null installs a wrapper that
        // quietly ignores clicks and closes.
        setBdAppNativeOnClickListener(new BDAppNativeOnClickListener() {
            @Override
            public void onClick(int mode, String downloadUrl, String packageName) {
                if (null != expressListener) {
                    expressListener.onClick(mode, downloadUrl, packageName);
                }
            }

            @Override
            public void onActivityClosed() {
                if (null != expressListener) {
                    expressListener.onActivityClosed();
                }
            }
        });
    }

    @Override
    public void bindNativeExpressAd(BDAdvanceNativeExpressAd bdAdvanceNativeExpressAd) {
        // Because the channel is shared, binding one item redirects the events of all items from
        // that load to the given wrapper.
        channel.setNativeExpressAd(bdAdvanceNativeExpressAd);
    }
}
