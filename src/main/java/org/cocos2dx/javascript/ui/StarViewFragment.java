/*
 * Rating prompt dialog built the same way as GiftFragment, inflating a named layout once. Both
 * buttons report a js_review event through BridgeFacade, with tab_a set to 1 for yes and 2 for no,
 * and then dismiss. Only the yes path also calls rr.
 */
package org.cocos2dx.javascript.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ads.BridgeFacade;

import java.util.HashMap;

public class StarViewFragment extends BaseDialog {
    private static final String TAG = "xxoo_StarViewFragment";
    private Button noBtn;
    private Button okBtn;
    private FrameLayout rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Built once per fragment, so later calls return the same root.
            if (this.rootView == null) {
                this.rootView = new FrameLayout(getActivity());
                initView();
                setData();
            }
        } catch (Throwable th) {
            // A setup failure dismisses, but the root is still returned and may be null.
            dismiss();
        }
        return this.rootView;
    }

    private void setData() {
        this.okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap map = new HashMap<>();
                map.put("tab_a", "1");
                BridgeFacade.INSTANCE.pe("js_review", map);
                // Runs after the review event is reported and before the dialog is dismissed.
                BridgeFacade.INSTANCE.rr();
                StarViewFragment.this.dismiss();
            }
        });
        this.noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap map = new HashMap<>();
                map.put("tab_a", "2");
                BridgeFacade.INSTANCE.pe("js_review", map);
                StarViewFragment.this.dismiss();
            }
        });
    }

    private void initView() {
        View layoutView = LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(), "fragment_star_view_layout"), null);
        this.okBtn = layoutView.findViewById(UIManager.getID(getActivity(), "btn_star_view_ok"));
        this.noBtn = layoutView.findViewById(UIManager.getID(getActivity(), "btn_star_view_no"));
        this.rootView.addView(layoutView);
    }

    @Override
    protected int getLayoutResId() {
        return 0;
    }
}
