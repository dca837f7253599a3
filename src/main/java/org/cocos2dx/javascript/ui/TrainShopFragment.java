/*
 * Builds and runs the train shop dialog: a FrameLayout root is filled from a layout looked up by
 * name through UIManager, then each purchase button and diamond label gets its price from
 * AppActivity.productsMap and a click handler. Most taps send a product key to
 * BridgeFacade.INSTANCE.dispatchName, while the speed toggle and the three gold offers call into
 * the Cocos script through AppActivity.callCocosMethod. Calls must run in order: onCreateView,
 * then initView to assign the view fields, then setData to bind data and listeners. Buttons and
 * some layouts are static so the public static set*Status and checkEngine1PackTrain methods can
 * refresh the open shop from elsewhere.
 */
package org.cocos2dx.javascript.ui;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ads.BridgeFacade;

import java.util.ArrayList;

import org.cocos2dx.javascript.AppActivity;

public class TrainShopFragment extends BaseDialog {

    /**
     * Values compared against AppActivity.openType in setScrollView; SHOP_TOP has no case there,
     * so 0 or any unlisted value leaves the shop scrolled to the top.
     */
    private static final int SHOP_TOP = 0;
    private static final int ENGINE_PACK = 1;
    private static final int ENGINE_FRAGMENT = 2;
    private static final int DIAMOND = 3;
    private static final int SPEED_PACK = 4;
    private FrameLayout rootView;
    private View btnExit;
    private GridView gvHeadGroup;
    /**
     * Static so the static status setters can reach the current dialog's buttons; they stay null
     * until initView runs, which is what the setters' null checks guard against.
     */
    public static Button btnStaterPack, btnMegaPack, btnSpeedPack, btnEnginePack, btnSuperPack, btnTraineePack,
            btnNoAds, btnCarPack, btnAttendantPack, btnEngine1Pack, btnSpeedClicked;
    private TextView tvD4, tvD5, tvD6, tvD7, tvD8, tvD9;
    /**
     * StrokeTextView labels; initView calls init(Color.BLACK) on each before setData writes any
     * text.
     */
    public static StrokeTextView tvM1, tvM2, tvM3, tvBonus;
    private RelativeLayout starterLayout, megaLayout, speedLayout, superLayout, noAdsLayout, moneyLayout,
            carLayout, attendantLayout;
    /**
     * Static only for checkEngine1PackTrain, which swaps which of the two engine offers is
     * visible.
     */
    private static RelativeLayout engineLayout, engine1Layout;
    private ScrollView svShop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any Throwable while building the view dismisses the dialog, and the method still returns
        // rootView, which may be partly filled.
        try {
            // Building only when rootView is null means a second onCreateView on the same instance
            // reuses the built views and skips re-binding data and listeners.
            if (rootView == null) {
                rootView = new FrameLayout(getActivity());
                initView();
                setData();
            }
        } catch (Throwable e) {
            dismiss();
        }
        return rootView;
    }

    // 初始化View
    private void initView() {
        // Inflated with a null parent, so layout params from the XML root are not applied until it
        // is added to rootView below.
        View shopLayout3 = LayoutInflater.from(getActivity()).inflate(
                UIManager.getLayout(getActivity(), "fragment_shop_view_layout3"), null);
        btnExit = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_exit"));
        gvHeadGroup = shopLayout3.findViewById(UIManager.getID(getActivity(), "gv_head_group"));
        btnStaterPack = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_stater_pack_text"));
        btnMegaPack = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_mega_pack_text"));
        btnSpeedPack = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_speed_pack_text"));
        btnEnginePack = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_engine_pack_text"));
        btnSuperPack = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_super_pack_text"));
        btnTraineePack = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_trainee_pack_text"));
        btnNoAds = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_no_ads_text"));
        btnCarPack = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_car_pack_text"));
        btnAttendantPack = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_attendant_pack_text"));
        btnEngine1Pack = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_engine_1_pack_text"));
        btnSpeedClicked = shopLayout3.findViewById(UIManager.getID(getActivity(), "btn_speed_pack_clicked"));
        tvD9 = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_diamond9"));
        tvD8 = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_diamond8"));
        tvD7 = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_diamond7"));
        tvD6 = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_diamond6"));
        tvD5 = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_diamond5"));
        tvD4 = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_diamond4"));
        tvM1 = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_shop_money1"));
        tvM2 = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_shop_money2"));
        tvM3 = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_shop_money3"));
        // Set before setData writes any text.
        tvM3.init(Color.BLACK);
        tvM2.init(Color.BLACK);
        tvM1.init(Color.BLACK);
        starterLayout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_starter_pack_layout"));
        megaLayout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_mega_pack_layout"));
        speedLayout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_speed_pack_layout"));
        engineLayout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_engine_pack_layout"));
        superLayout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_super_pack_layout"));
        noAdsLayout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_no_ads_layout"));
        carLayout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_car_pack_layout"));
        attendantLayout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_attendant_pack_layout"));
        moneyLayout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_money_group_layout"));
        engine1Layout = shopLayout3.findViewById(UIManager.getID(getActivity(), "train_engine_1_pack_layout"));
        svShop = shopLayout3.findViewById(UIManager.getID(getActivity(), "sv_shop_scroll"));

        tvBonus = shopLayout3.findViewById(UIManager.getID(getActivity(), "tv_bouns"));
        tvBonus.init(Color.BLACK);

        // Adding the inflated tree last means every field above is read from a view that is not
        // yet attached.
        rootView.addView(shopLayout3);
    }

    // 设置View的数据
    private void setData() {
        // The grid shows the entries of AppActivity.headStarItems; the item click handler further
        // down indexes the same list, so positions match.
        gvHeadGroup.setAdapter(new TrainHeadAdapter(getActivity(), AppActivity.headStarItems));
        // Visibility and scroll position are settled before the price texts are filled in; an
        // abtest value that fails to parse throws out to onCreateView, which dismisses the dialog.
        setScrollView();
        setStarterPackStatus();
        setMegaPackStatus();
        setSpeedPackStatus();
        setEnginePackStatus();
        setSuperPackStatus();
        setTraineePackStatus();
        setNoAdsNewStatus();
        setCarPackStatus();
        setAttendantPackStatus();
        setEngine1PackStatus();
        // Labels show whatever productsMap holds for each key, so a missing key gives a null text.
        tvD9.setText(AppActivity.productsMap.get("diamond_9_train"));
        tvD8.setText(AppActivity.productsMap.get("diamond_8_train"));
        tvD7.setText(AppActivity.productsMap.get("diamond_7_train"));
        tvD6.setText(AppActivity.productsMap.get("diamond_6_train"));
        tvD5.setText(AppActivity.productsMap.get("diamond_5_train"));
        tvD4.setText(AppActivity.productsMap.get("diamond_4_train"));
        setMoneyStatus();

        // Bonus is shown as a percentage above 1; the int cast truncates, so a bonus of 1.5 gives
        // 150 - 100 = 50 and shows "50%".
        tvBonus.setText((int) (AppActivity.bonus * 100 - 100) + "%");

        // Each pack button only forwards its product key; the button's look after purchase is set
        // later through the matching set*Status method, not here.
        btnStaterPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("starter_pack_train");
            }
        });
        btnMegaPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("mega_pack_train");
            }
        });
        btnSpeedPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("speed_pack_train");
            }
        });
        btnEnginePack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("engine_pack_train");
            }
        });
        btnSuperPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("super_pack_train");
            }
        });
        btnTraineePack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("trainee_pack_train");
            }
        });
        btnNoAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("no_ads_new_train");
            }
        });
        btnCarPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("car_pack_train");
            }
        });
        btnAttendantPack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("attendant_pack_train");
            }
        });
        btnEngine1Pack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("engine_pack_1_train");
            }
        });

        btnSpeedClicked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored flag defaults to true when the key is absent, so the first tap turns
                // auto speed off, saves false, and sends "0" to the script; the next tap flips it
                // back and sends "1".
                if (AppActivity.mmkv.decodeBool("train_speed_click", true)) {
                    AppActivity.mmkv.encode("train_speed_click", false);
                    btnSpeedClicked.setBackgroundResource(
                            UIManager.getDrawable(AppActivity.app, "btn_train_speed_off_bg"));
                    AppActivity.callCocosMethod("window.newCallNative.callbackAutoSpeed", "0");
                } else {
                    AppActivity.mmkv.encode("train_speed_click", true);
                    btnSpeedClicked.setBackgroundResource(
                            UIManager.getDrawable(AppActivity.app, "btn_train_speed_on_bg"));
                    AppActivity.callCocosMethod("window.newCallNative.callbackAutoSpeed", "1");
                }
            }
        });

        tvD9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("diamond_9_train");
            }
        });
        tvD8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("diamond_8_train");
            }
        });
        tvD7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("diamond_7_train");
            }
        });
        tvD6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("diamond_6_train");
            }
        });
        tvD5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("diamond_5_train");
            }
        });
        tvD4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BridgeFacade.INSTANCE.dispatchName("diamond_4_train");
            }
        });
        tvM1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument text holds two quoted, comma-separated values, both the same gold
                // offer key.
                AppActivity.callCocosMethod("window.newCallNative.callbackCharge",
                        "\"diamond_to_gold1\", \"diamond_to_gold1\"");
            }
        });
        tvM2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActivity.callCocosMethod("window.newCallNative.callbackCharge",
                        "\"diamond_to_gold2\", \"diamond_to_gold2\"");
            }
        });
        tvM3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppActivity.callCocosMethod("window.newCallNative.callbackCharge",
                        "\"diamond_to_gold3\", \"diamond_to_gold3\"");
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Head items are dispatched by the string at the tapped position, the same string the
        // adapter uses as drawable name and price key.
        gvHeadGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BridgeFacade.INSTANCE.dispatchName(AppActivity.headStarItems.get(position));
            }

        });
    }

    /**
     * Sets the three gold offer texts from fixed base amounts 230, 1200 and 2500, scaled by
     * headRatio and bonus, and by an extra multiplier once headLevel passes an abtest threshold;
     * any parse failure, including a missing abtest key, is logged and leaves the texts unchanged.
     */
    public static void setMoneyStatus() {
        try {
            int lowMoneyStart = Integer.parseInt(AppActivity.abtestMap.get("low_money_start_lv"));
            if (AppActivity.headLevel > lowMoneyStart) {
                double lowMoneyInit = Double.parseDouble(AppActivity.abtestMap.get("low_money_x_init"));
                double lowMoneyStep = Double.parseDouble(AppActivity.abtestMap.get("low_money_x_step"));

                // The multiplier steps down once per four levels after the first four: with a
                // start of 10, levels 11 to 14 give ceil of -0.75 to 0, so the init value; levels
                // 15 to 18 give init minus one step; 19 to 22 give init minus two steps. With init
                // 1.0, step 0.1, headRatio 2 and bonus 1.5 at level 16, tvM1 shows formatMoney(2 *
                // 230 * 1.5 * 0.9) = formatMoney(621).
                double moneyMultiplier = lowMoneyInit - lowMoneyStep * (Math.ceil((AppActivity.headLevel - lowMoneyStart) / 4.0 - 1));
                Log.i(AppActivity.TAG, "parseDouble:" + moneyMultiplier);

                tvM1.setText(AppActivity.formatMoney(AppActivity.headRatio * 230 * AppActivity.bonus * moneyMultiplier));
                tvM2.setText(AppActivity.formatMoney(AppActivity.headRatio * 1200 * AppActivity.bonus * moneyMultiplier));
                tvM3.setText(AppActivity.formatMoney(AppActivity.headRatio * 2500 * AppActivity.bonus * moneyMultiplier));
            } else {
                tvM1.setText(AppActivity.formatMoney(AppActivity.headRatio * 230 * AppActivity.bonus));
                tvM2.setText(AppActivity.formatMoney(AppActivity.headRatio * 1200 * AppActivity.bonus));
                tvM3.setText(AppActivity.formatMoney(AppActivity.headRatio * 2500 * AppActivity.bonus));
            }
        } catch (Throwable e) {
            Log.i(AppActivity.TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Each status setter follows the same pattern: when the AppActivity flag for that pack is true
     * the button loses its price text and shows the unlocked gift background, otherwise it shows
     * the price from productsMap on the orange purchase background.
     */
    public static void setStarterPackStatus() {
        // Returns early before the shop has been built, so it can be called at any time, for
        // example after a purchase.
        if (btnStaterPack == null)
            return;
        if (AppActivity.shouldStarterPackTrain) {
            btnStaterPack.setText("");
            btnStaterPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
        } else {
            btnStaterPack.setText(AppActivity.productsMap.get("starter_pack_train"));
            btnStaterPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    public static void setMegaPackStatus() {
        if (btnMegaPack == null)
            return;
        if (AppActivity.shouldMegaPackTrain) {
            btnMegaPack.setText("");
            btnMegaPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
        } else {
            btnMegaPack.setText(AppActivity.productsMap.get("mega_pack_train"));
            btnMegaPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    /**
     * Unlike the other setters, an unlocked speed pack swaps the buy button for the auto-speed
     * toggle and paints the toggle from the stored flag.
     */
    public static void setSpeedPackStatus() {
        if (btnSpeedPack == null)
            return;
        if (AppActivity.shouldSpeedPackTrain) {
            btnSpeedPack.setText("");
            btnSpeedPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));

            btnSpeedPack.setVisibility(View.GONE);
            btnSpeedClicked.setVisibility(View.VISIBLE);
            // Uses the same key and default true as the toggle's click handler, so the painted
            // state matches what the next tap will flip from.
            if (AppActivity.mmkv.decodeBool("train_speed_click", true)) {
                btnSpeedClicked.setBackgroundResource(
                        UIManager.getDrawable(AppActivity.app, "btn_train_speed_on_bg"));

            } else {
                btnSpeedClicked.setBackgroundResource(
                        UIManager.getDrawable(AppActivity.app, "btn_train_speed_off_bg"));
            }
        } else {
            btnSpeedPack.setText(AppActivity.productsMap.get("speed_pack_train"));
            btnSpeedPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    public static void setEnginePackStatus() {
        if (btnEnginePack == null)
            return;
        if (AppActivity.shouldEnginePackTrain) {
            btnEnginePack.setText("");
            btnEnginePack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
        } else {
            btnEnginePack.setText(AppActivity.productsMap.get("engine_pack_train"));
            btnEnginePack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    public static void setSuperPackStatus() {
        if (btnSuperPack == null)
            return;
        if (AppActivity.shouldSuperPackTrain) {
            btnSuperPack.setText("");
            btnSuperPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
        } else {
            btnSuperPack.setText(AppActivity.productsMap.get("super_pack_train"));
            btnSuperPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    public static void setTraineePackStatus() {
        if (btnTraineePack == null)
            return;
        if (AppActivity.shouldTraineePackTrain) {
            btnTraineePack.setText("");
            btnTraineePack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
        } else {
            btnTraineePack.setText(AppActivity.productsMap.get("trainee_pack_train"));
            btnTraineePack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    /**
     * Reads shouldJustRemoveAd rather than a flag named after the train no-ads key used for its
     * price.
     */
    public static void setNoAdsNewStatus() {
        if (btnNoAds == null)
            return;
        if (AppActivity.shouldJustRemoveAd) {
            btnNoAds.setText("");
            btnNoAds.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
        } else {
            btnNoAds.setText(AppActivity.productsMap.get("no_ads_new_train"));
            btnNoAds.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    public static void setCarPackStatus() {
        if (btnCarPack == null)
            return;
        if (AppActivity.shouldCarPackTrain) {
            btnCarPack.setText("");
            btnCarPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
        } else {
            btnCarPack.setText(AppActivity.productsMap.get("car_pack_train"));
            btnCarPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    public static void setAttendantPackStatus() {
        if (btnAttendantPack == null)
            return;
        if (AppActivity.shouldAttendantPackTrain) {
            btnAttendantPack.setText("");
            btnAttendantPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
        } else {
            btnAttendantPack.setText(AppActivity.productsMap.get("attendant_pack_train"));
            btnAttendantPack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    public static void setEngine1PackStatus() {
        if (btnEngine1Pack == null)
            return;
        if (AppActivity.shouldEnginePack1Train) {
            btnEngine1Pack.setText("");
            btnEngine1Pack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_gift_unlocked"));
        } else {
            btnEngine1Pack.setText(AppActivity.productsMap.get("engine_pack_1_train"));
            btnEngine1Pack.setBackgroundResource(UIManager.getDrawable(AppActivity.app, "btn_purchas_orange"));
        }
    }

    /**
     * Shows exactly one of the two engine offers: with headStar 3 and the first engine pack not
     * unlocked, the first offer is shown; at headStar 5 or more, or once the first pack is
     * unlocked, the second offer replaces it.
     */
    public static void checkEngine1PackTrain() {
        // Only engine1Layout is tested; both layouts are assigned together in initView.
        if (engine1Layout == null)
            return;
        if (AppActivity.headStar < 5 && !AppActivity.shouldEnginePackTrain) {
            engine1Layout.setVisibility(View.GONE);
            engineLayout.setVisibility(View.VISIBLE);
        } else {
            engine1Layout.setVisibility(View.VISIBLE);
            engineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the starter pack's visibility from the abtest flag, picks the engine offer, then
     * scrolls to the section that matches AppActivity.openType.
     */
    private void setScrollView() {
        // Only the exact value 1 shows the starter pack; any other number hides it, and a missing
        // or non-numeric value throws.
        int showStater = Integer.parseInt(AppActivity.abtestMap.get("iap_enable_starter_pack"));
        Log.i(AppActivity.TAG, "showStater:" + showStater);
        if (showStater == 1) {
            starterLayout.setVisibility(View.VISIBLE);
        } else {
            starterLayout.setVisibility(View.GONE);
        }
        checkEngine1PackTrain();

        Log.i(AppActivity.TAG, "openType:" + AppActivity.openType);
        switch (AppActivity.openType) {
            case ENGINE_PACK:
                // The scroll is posted rather than done now because the layouts have not been laid
                // out yet, and their getBottom and getTop would still be zero.
                svShop.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolling to the bottom edge of the speed pack puts the section after it
                        // at the top of the view.
                        svShop.scrollTo(0, speedLayout.getBottom());
                    }
                });
                break;
            case ENGINE_FRAGMENT:
                svShop.post(new Runnable() {
                    @Override
                    public void run() {
                        // This case aligns to the top of the money group rather than the bottom of
                        // the layout before it.
                        svShop.scrollTo(0, moneyLayout.getTop());
                    }
                });
                break;
            case DIAMOND:
                svShop.post(new Runnable() {
                    @Override
                    public void run() {
                        svShop.scrollTo(0, attendantLayout.getBottom());
                    }
                });
                break;
            case SPEED_PACK:
                svShop.post(new Runnable() {
                    @Override
                    public void run() {
                        svShop.scrollTo(0, megaLayout.getBottom());
                    }
                });
                break;
        }
    }

    @Override
    protected int getLayoutResId() {
        return 0;
    }

    /**
     * Adapter for the head item grid; each entry in the list is used both as a drawable name for
     * the background and as a key into productsMap for the price text.
     */
    public static class TrainHeadAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<String> arrayList = null;

        public TrainHeadAdapter(Context context, ArrayList<String> arrayList) {
            this.context = context;
            this.arrayList = arrayList;
        }

        public int getCount() {
            // The list is held by reference, so the count follows whatever the list holds when the
            // grid asks.
            return arrayList.size();
        }

        public Object getItem(int position) {
            return arrayList.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            //加载布局为一个视图
            View view = LayoutInflater.from(context).inflate(
                    UIManager.getLayout(context, "item_head_layout"), null);
            // A fresh item view is inflated for every call, and convertView is never reused.
            TextView tvMoney = view.findViewById(UIManager.getID(context, "tv_head_item_money"));
            ImageView ivBg = view.findViewById(UIManager.getID(context, "iv_head_item_bg"));

            String itemName = arrayList.get(position);

            // The item string is used directly as a drawable resource name.
            ivBg.setImageResource(UIManager.getDrawable(context, itemName));
            // Price strings of ten or more characters get a smaller text size of 8 so they fit the
            // item; shorter ones keep the layout's size.
            if (AppActivity.productsMap.get(arrayList.get(position)).length() >= 10) {
                tvMoney.setTextSize(8);
            }
            tvMoney.setText(AppActivity.productsMap.get(arrayList.get(position)));
            return view;
        }
    }
}
