/*
 * Gift offer dialog that builds its view once into a FrameLayout from a layout looked up by name.
 * The charge button is labelled from AppActivity state and always requests the deluxe_pack_train
 * product through BridgeFacade, while the close button dismisses. Any failure during setup
 * dismisses the dialog.
 */
package org.cocos2dx.javascript.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ads.BridgeFacade;

import org.cocos2dx.javascript.AppActivity;

public class GiftFragment extends BaseDialog {
    private Button btnCharge;
    private Button btnClose;
    private FrameLayout rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The root is built once and returned again if the view is recreated.
            if (this.rootView == null) {
                this.rootView = new FrameLayout(getActivity());
                initView();
                setData();
            }
        } catch (Throwable th) {
            // After dismissing, the possibly partial or null root is still returned.
            dismiss();
        }
        return this.rootView;
    }

    private void setData() {
        // When the flag is set, the text is cleared and an unlocked drawable is shown; otherwise
        // the button shows whatever productsMap holds for the product, possibly null.
        if (AppActivity.shouldDeluxePackTrain) {
            this.btnCharge.setText("");
            this.btnCharge.setBackgroundResource(UIManager.getDrawable(getActivity(), "btn_gift_unlocked"));
        } else {
            this.btnCharge.setText(AppActivity.productsMap.get("deluxe_pack_train"));
        }
        // The purchase request is wired in both states.
        this.btnCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.ch("deluxe_pack_train");
            }
        });
        this.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GiftFragment.this.dismiss();
            }
        });
    }

    private void initView() {
        View layoutView = LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(), "fragment_gift_view_layout"), null);
        this.btnClose = layoutView.findViewById(UIManager.getID(getActivity(), "btn_gift_close"));
        this.btnCharge = layoutView.findViewById(UIManager.getID(getActivity(), "btn_charge"));
        this.rootView.addView(layoutView);
    }

    @Override
    protected int getLayoutResId() {
        return 0;
    }
}
