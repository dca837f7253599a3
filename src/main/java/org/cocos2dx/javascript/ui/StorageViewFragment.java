/*
 * Shows a dialog that offers either a purchase panel or a save/load panel, chosen by
 * AppActivity.shouldStorageTrain. onCreateView builds the view once. initView inflates the layout
 * and stores its views in fields, then setData sets which panel is visible and wires the click
 * handlers. Save and load run on the GL thread through LocalStorageBridge. Load passes two hooks:
 * one shows a Yes/No AlertDialog on the UI thread and answers the bridge's callback, the other
 * restarts the process. The panels and purchase button are held in static fields, so the static
 * setIsStorageStatus can refresh them without an instance.
 */
package org.cocos2dx.javascript.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ads.BridgeFacade;
import com.ads.LocalStorageBridge;
import com.jakewharton.processphoenix.ProcessPhoenix;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.cocos2dx.javascript.AppActivity;

public class StorageViewFragment extends BaseDialog {
    private FrameLayout rootView;

    private static RelativeLayout chargeLayout;

    private static RelativeLayout storageLayout;

    private static Button btnCharge;

    private Button btnSave;

    private Button btnLoad;

    private View vExit;

    @Override
    protected int getLayoutResId() {

        // The view is built in code in onCreateView rather than from a resource id returned here.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            // A non-null rootView is returned as is, so initView and setData run only once per
            // fragment instance, even if the view is requested again.
            if (rootView == null) {
                rootView = new FrameLayout(getActivity());
                initView();
                setData();
            }

        } catch (Throwable throwable) {
            // Any throwable while building, such as a layout or id name that is not found, closes
            // the dialog instead of crashing. The partly built or null rootView is still returned.
            dismiss();
        }
        return rootView;
    }

    private void initView(){
        // UIManager looks up the layout and the ids by name, so a renamed resource only fails at
        // runtime and ends in the catch above.
        View view = LayoutInflater.from(getActivity()).inflate(UIManager.getLayout(getActivity(),"fragment_storage_view_layout"),null);

        // These static fields always point at the views of the most recently built instance.
        chargeLayout = view.findViewById(UIManager.getID(AppActivity.app,"rel_charge_layout"));

        storageLayout = view.findViewById(UIManager.getID(AppActivity.app,"rel_storage_layout"));

        btnSave = view.findViewById(UIManager.getID(AppActivity.app,"btn_storage_save"));

        btnLoad = view.findViewById(UIManager.getID(AppActivity.app,"btn_storage_load"));

        btnCharge = view.findViewById(UIManager.getID(AppActivity.app,"btn_charge_storage"));

        vExit  = view.findViewById(UIManager.getID(getActivity(),"v_train_exit"));

        rootView.addView(view);
    }

    private void setData(){
        // This must run after initView because it reads the static fields; otherwise it returns
        // early and changes nothing.
        setIsStorageStatus();

        vExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same "storage_train" key supplies the price text for this button in
                // setIsStorageStatus.
                BridgeFacade.INSTANCE.ch("storage_train");
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The bridge call is posted to the GL thread rather than run on the UI thread that
                // handles the click.
                AppActivity.app.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {

                        LocalStorageBridge.glTransferSave(new Function1<Integer, Unit>() {
                            @Override
                            public Unit invoke(Integer ret) {
                                // The save result is only logged; nothing in the UI reacts to it.
                                Log.i(AppActivity.TAG,"glTransferSave ret:" + ret);
                                return null;
                            }
                        },false);
                    }
                });
            }
        });

        btnLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppActivity.app.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first hook receives a callback to answer with the user's choice; the
                        // second hook restarts the app.
                        LocalStorageBridge.glTransferLoad(new Function1<Function1<? super Boolean, Unit>, Unit>() {
                            @Override
                            public Unit invoke(Function1<? super Boolean, Unit> callback) {
                                showDialog(callback);
                                return null;
                            }
                        }, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                // ProcessPhoenix.triggerRebirth kills and relaunches the app
                                // process, so all in-memory state is rebuilt.
                                ProcessPhoenix.triggerRebirth(AppActivity.app);
                                return null;
                            }
                        });
                    }
                });

            }
        });
    }

    public static void setIsStorageStatus(){
        if(chargeLayout == null || storageLayout == null) return; //可能还没加载这个界面。。。

        // When the flag is true, the save/load panel shows and the purchase panel is hidden. When
        // it is false, the reverse happens and the button shows the productsMap value for
        // "storage_train".
        if(AppActivity.shouldStorageTrain) {
            storageLayout.setVisibility(View.VISIBLE);
            chargeLayout.setVisibility(View.GONE);
        }else{
            storageLayout.setVisibility(View.GONE);
            chargeLayout.setVisibility(View.VISIBLE);

            btnCharge.setText(AppActivity.productsMap.get("storage_train"));
        }
    }

    public void showDialog(final Function1<? super Boolean, Unit> callback){
        // The call can arrive from the GL-thread load path, so the dialog is posted to the UI
        // thread.
        AppActivity.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.app, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                //    设置Title的图标
                builder.setIcon(org.cocos2d.space.R.mipmap.ic_launcher);
                //    设置Title的内容
                builder.setTitle("Save Success");
                //    设置Content来显示一个信息
                builder.setMessage("Do you want to overwrite the current archive");
                //    设置一个NegativeButton
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No answers false and Yes answers true, each before the dialog is
                        // dismissed.
                        callback.invoke(false);
                        dialog.dismiss();
                    }
                });
                //    设置一个PositiveButton
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(true);
                        dialog.dismiss();
                    }
                });
                //    显示出该对话框
                builder.show();
            }
        });

    }
}
