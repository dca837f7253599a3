/*
 * Builds the shop dialog in code and starts purchases from it. onCreateView wraps an inflated
 * layout in a FrameLayout once, then initView binds the child views and setData fills the prices
 * from AppActivity.productsMap and attaches click handlers. Every handler passes a product id to
 * Sdk.charge. The grid of head items comes from AppActivity.headStarItems through MyAdapter. The
 * three pack buttons are static, so the static setBtn...IsBuy methods can switch a button to its
 * unlocked look from outside the dialog, once initView has assigned it.
 */
package org.cocos2dx.javascript.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ads.Sdk;

import java.util.ArrayList;

import org.cocos2dx.javascript.AppActivity;

public class ShopFragment extends BaseDialog {
    private static final String TAG = "xxoo_ShopFragment";
    private FrameLayout rootView;
    private GridView gvContent;
    private Button btnClose;
    /**
     * Static, so all instances share these three fields and the most recent initView call decides
     * which buttons they point to.
     */
    private static Button btnSpeedPack, btnEnginePack, btnJustRemoveAd;
    private View speedClick, engineClick, justRemoveAdsClick;
    private TextView tvDiamond1, tvDiamond2, tvDiamond3;

    @Override
    protected int getLayoutResId() {
        // Returns 0 because onCreateView builds the view tree itself rather than from a layout id.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // rootView is cached, so a second onCreateView call on the same instance returns the
            // existing tree without inflating again or adding listeners twice.
            if (rootView == null) {
                rootView = new FrameLayout(getActivity());
                initView();
                setData();
            }
        } catch (Throwable e) {
            // Any failure while building or filling the view dismisses the dialog, but whatever
            // rootView holds at that point is still returned.
            dismiss();
        }
        return rootView;
    }

    private void setData() {
        // Each headStarItems entry serves as the product id, the price key and the drawable name.
        MyAdapter adapter = new MyAdapter(getActivity(), AppActivity.headStarItems);
        gvContent.setAdapter(adapter);

        String diamond1Money = AppActivity.productsMap.get("diamond_1_train");
        String diamond2Money = AppActivity.productsMap.get("diamond_2_train");
        String diamond3Money = AppActivity.productsMap.get("diamond_3_train");
        String speedPackMoney = AppActivity.productsMap.get("speed_pack_train");
        String enginePackMoney = AppActivity.productsMap.get("engine_pack_train");
        String removeAdMoney = AppActivity.productsMap.get("no_ads_new_train");

        // Diamond prices longer than 10 characters shrink to 8sp. For example, an 11-character
        // price such as "US$1,234.56" shrinks, while a 10-character one keeps the layout's size.
        if(diamond1Money != null && diamond1Money.length() > 10) {
            tvDiamond1.setTextSize(8);
        }
        tvDiamond1.setText(diamond1Money);

        if(diamond2Money != null && diamond2Money.length() > 10) {
            tvDiamond2.setTextSize(8);
        }
        tvDiamond2.setText(diamond2Money);

        if(diamond3Money != null && diamond3Money.length() > 10) {
            tvDiamond3.setTextSize(8);
        }
        tvDiamond3.setText(diamond3Money);

        // An owned pack shows the unlocked background with no text. Its click listener below is
        // still attached, as it is in every branch.
        if (AppActivity.shouldSpeedPackTrain) {
            btnSpeedPack.setText("");
            btnSpeedPack.setBackgroundResource(UIManager.getDrawable(getActivity(), "btn_gift_unlocked"));
        } else {
            // Pack prices use a limit of 10 or more characters, unlike the diamond texts above. A
            // 10-character price such as "US$1234.56" gets 10sp text and a width of 78dp here.
            if (speedPackMoney != null && speedPackMoney.length() >= 10) {
                btnSpeedPack.setTextSize(10);
                btnSpeedPack.setWidth(UIManager.dip2px(getActivity(), 78));
            }
            btnSpeedPack.setText(speedPackMoney);

        }

        if (AppActivity.shouldEnginePackTrain) {
            btnEnginePack.setText("");
            btnEnginePack.setBackgroundResource(UIManager.getDrawable(getActivity(), "btn_gift_unlocked"));
        } else {
            if (enginePackMoney != null && enginePackMoney.length() >= 10) {
                btnEnginePack.setTextSize(10);
                btnEnginePack.setWidth(UIManager.dip2px(getActivity(), 78));
            }
            btnEnginePack.setText(enginePackMoney);
        }

        // The remove-ads item also counts as owned when shouldRemoveAd() returns "1", not only
        // when shouldJustRemoveAd is set.
        if (AppActivity.shouldJustRemoveAd || AppActivity.shouldRemoveAd().equals("1")) {
            btnJustRemoveAd.setText("");
            btnJustRemoveAd.setBackgroundResource(UIManager.getDrawable(getActivity(), "btn_gift_unlocked"));
        } else {
            if (removeAdMoney != null && removeAdMoney.length() >= 10) {
                btnJustRemoveAd.setTextSize(10);
                btnJustRemoveAd.setWidth(UIManager.dip2px(getActivity(), 78));
            }
            btnJustRemoveAd.setText(removeAdMoney);
        }

        btnClose.setOnClickListener((View view)->{
            dismiss();
        });

        // position comes from the adapter, which holds the same list object, so the id charged
        // matches the cell that was tapped.
        gvContent.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id)->{
            // position indexes the live headStarItems list, which must still match what the
            // adapter shows.
            Log.i(TAG, "gvOnClickItem position:" + AppActivity.headStarItems.get(position));
            Sdk.charge(AppActivity.headStarItems.get(position));
        });

        tvDiamond1.setOnClickListener((View view)->{
            Sdk.charge("diamond_1_train");
        });
        tvDiamond2.setOnClickListener((View view)->{
            Sdk.charge("diamond_2_train");
        });
        tvDiamond3.setOnClickListener((View view)->{
            Sdk.charge("diamond_3_train");
        });

        btnSpeedPack.setOnClickListener((View view)->{
            Sdk.charge("speed_pack_train");
        });

        btnEnginePack.setOnClickListener((View view)->{
            Sdk.charge("engine_pack_train");
        });

        btnJustRemoveAd.setOnClickListener((View view)->{
            Sdk.charge("no_ads_new_train");
        });

        // These views start the same purchases as the three pack buttons, so tapping either area
        // sends the same product id to Sdk.charge.
        speedClick.setOnClickListener(view -> {
            Sdk.charge("speed_pack_train");
        });

        engineClick.setOnClickListener(view -> {
            Sdk.charge("engine_pack_train");
        });

        justRemoveAdsClick.setOnClickListener(view -> {
            Sdk.charge("no_ads_new_train");
        });
    }

    private void initView() {
        // The inflated layout becomes the only child of rootView, so every lookup below searches
        // inside it. Resource ids are resolved by name through UIManager.
        rootView.addView(LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(), "fragment_shop_view_layout"), null));
        btnClose = rootView.findViewById(UIManager.getID(getActivity(),"btn_shop_view_close"));
        gvContent = rootView.findViewById(UIManager.getID(getActivity(), "gv_shop_head_layout"));

        tvDiamond1 = rootView.findViewById(UIManager.getID(getActivity(), "tv_shop_diamond1"));
        tvDiamond2 = rootView.findViewById(UIManager.getID(getActivity(), "tv_shop_diamond2"));
        tvDiamond3 = rootView.findViewById(UIManager.getID(getActivity(), "tv_shop_diamond3"));

        btnSpeedPack = rootView.findViewById(UIManager.getID(getActivity(), "btn_speed_pack_charge"));
        btnEnginePack = rootView.findViewById(UIManager.getID(getActivity(), "btn_engine_pack_charge"));
        btnJustRemoveAd = rootView.findViewById(UIManager.getID(getActivity(), "btn_remove_ad_charge"));

        speedClick = rootView.findViewById(UIManager.getID(getActivity(), "v_speed_click"));
        engineClick = rootView.findViewById(UIManager.getID(getActivity(), "v_engine_click"));
        justRemoveAdsClick = rootView.findViewById(UIManager.getID(getActivity(), "v_remove_ads_click"));
    }

    /**
     * Adapts the list of product ids it is given, one grid cell per entry. The same string selects
     * the cell's drawable and its price in productsMap.
     */
    private static class MyAdapter extends BaseAdapter{
        private Context context = null;
        private ArrayList<String> arrayList = null;
        public MyAdapter(Context context, ArrayList<String> arrayList) {
            this.context = context;
            this.arrayList = arrayList;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row index serves as the id, which is the id value the grid's item click listener
            // receives.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is never reused. This keeps
            // each cell's text size from carrying over between positions.
            View view = LayoutInflater.from(context).inflate(UIManager.getLayout(context, "item_head_layout"), null);
            ImageView ivMain = view.findViewById(UIManager.getID(context, "iv_head_item_bg"));
            TextView tvMoney = view.findViewById(UIManager.getID(context, "tv_head_item_money"));

            ivMain.setImageResource(UIManager.getDrawable(context, arrayList.get(position)));
            // Prices of 10 characters or more shrink to 8sp. Both the length check and the text
            // read the map again for the same key.
            if (AppActivity.productsMap.get(arrayList.get(position)).length() >= 10) {
                tvMoney.setTextSize(8);
            }
            tvMoney.setText(AppActivity.productsMap.get(arrayList.get(position)));
            return view;
        }
    }

    /**
     * Marks the speed pack as bought on whichever button initView assigned last. Its drawable is
     * resolved through AppActivity.app rather than through a fragment. It returns without doing
     * anything if no shop view has been built yet.
     */
    public static void setBtnSpeedPackIsBuy() {
        if (btnSpeedPack == null) {
            return;
        }
        btnSpeedPack.setText("");
        btnSpeedPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
    }

    /**
     * Applies the same unlocked look to the engine pack button, with the same early return when
     * the button is unset.
     */
    public static void setBtnEnginePackIsBuy() {
        if (btnEnginePack == null) {
            return;
        }
        btnEnginePack.setText("");
        btnEnginePack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
    }

    /**
     * Applies the same unlocked look to the remove-ads button. setData shows this look on its own
     * when the ad-removal flags are already set.
     */
    public static void setBtnJustRemoveAdIsBuy() {
        if (btnJustRemoveAd == null) {
            return;
        }
        btnJustRemoveAd.setText("");
        btnJustRemoveAd.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
    }
}
