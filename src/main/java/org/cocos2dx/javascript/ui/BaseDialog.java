/*
 * Base DialogFragment that builds and caches a single full-window, untitled, undimmed dialog. Its
 * theme and background depend on flags set beforehand, and it routes back presses and touch
 * releases to an overridable hook and a callback. The fullscreen, edit-text, background, view-type
 * and touch-cancel setters must run before onCreateDialog, because it reads them once and later
 * calls return the cached dialog. setGravity and setDialogWidth use the dialog's window, so they
 * need onCreateDialog to have run. The callback getters substitute no-op implementations when none
 * was set.
 */
package org.cocos2dx.javascript.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.json.JSONObject;

public abstract class BaseDialog extends DialogFragment {
    private Bundle bundleInfo;
    private CSdkCallback callBack;
    private CSdkCallback cancelCallBack;
    private MyDialog dialog;
    private CLoginCallback loginCallBack;
    private FrameLayout root;
    /**
     * When false, the back key is consumed without dismissing.
     */
    protected boolean mBackPressEnabled = true;
    private boolean mEnableTouchCancel = false;
    /**
     * Checked in onCreateDialog; the value start_protocol switches the background to a named
     * colour resource.
     */
    private String viewType = "";
    private boolean isFullScreen = false;
    private boolean isShowEditText = false;
    /**
     * A resource id, not an ARGB value, because it is passed to setBackgroundDrawableResource.
     */
    private int dialogBackgroundColor = android.R.color.transparent;

    protected abstract int getLayoutResId();

    public void setBackPressEnabled(boolean enabled) {
        this.mBackPressEnabled = enabled;
    }

    public void setEnableTouchCancel(boolean yesOrNo) {
        this.mEnableTouchCancel = yesOrNo;
    }

    public void setViewType(String type) {
        this.viewType = type;
    }

    public void setCallBack(CSdkCallback callBack) {
        this.callBack = callBack;
    }

    public void setCallBack(CLoginCallback callBack) {
        this.loginCallBack = callBack;
    }

    public void setBundleInfo(Bundle info) {
        this.bundleInfo = info;
    }

    /**
     * Dereferences the dialog, so it throws NullPointerException if called before onCreateDialog.
     */
    public void setGravity(int gravity) {
        this.dialog.getWindow().setGravity(gravity);
    }

    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    public void setShowEditText(boolean isShowEditText) {
        this.isShowEditText = isShowEditText;
    }

    public void setDialogBackgroundColor(int color) {
        this.dialogBackgroundColor = color;
    }

    public void setTouchCancelCallBack(CSdkCallback callBack) {
        this.cancelCallBack = callBack;
    }

    public void setInputText(String text) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The first dialog is reused, so flags changed after the first call have no effect on it.
        if (this.dialog != null) {
            return this.dialog;
        }
        this.root = new FrameLayout(getActivity());
        this.root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Theme precedence is edit text first, then a fullscreen host activity, then the
        // isFullScreen flag, and otherwise the default dialog theme.
        if (this.isShowEditText) {
            this.dialog = new MyDialog(getActivity(), android.R.style.Theme_Holo_Dialog);
        } else if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            this.dialog = new MyDialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else if (this.isFullScreen) {
            this.dialog = new MyDialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else {
            this.dialog = new MyDialog(getActivity());
        }
        this.dialog.setCanceledOnTouchOutside(this.mEnableTouchCancel);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.dialog.setContentView(this.root);
        if (this.viewType.equals("start_protocol")) {
            try {
                // Any failure resolving or applying the named colour falls back to a transparent
                // background.
                this.dialog.getWindow().setBackgroundDrawableResource(UIManager.getColor(getActivity(), "protocol_background"));
            } catch (Throwable th) {
                this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } else {
            try {
                this.dialog.getWindow().setBackgroundDrawableResource(this.dialogBackgroundColor);
            } catch (Throwable th2) {
                this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        // The window fills the screen, and its content is centred.
        this.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.dialog.getWindow().setGravity(Gravity.CENTER);
        // System bars are hidden only when the host activity is fullscreen or isFullScreen is set.
        if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN || this.isFullScreen) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                this.dialog.getWindow().getDecorView().setSystemUiVisibility(8);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, navigation is hidden in immersive mode through the window
                // attributes.
                Window window = this.dialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                window.setAttributes(attributes);
            }
        }
        this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the key-down of Back is handled; key-up and all other keys return false and
                // fall through to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (BaseDialog.this.mBackPressEnabled) {
                        BaseDialog.this.onBackPressed();
                        return true;
                    } else if (!BaseDialog.this.mBackPressEnabled) {
                        return true;
                    }
                }
                return false;
            }
        });
        return this.dialog;
    }

    /**
     * Subclasses may override this to intercept Back; the default dismisses.
     */
    protected void onBackPressed() {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void dismiss() {
        // Any Throwable from dismissal is swallowed, so callers never see a dismissal failure.
        try {
            super.dismiss();
        } catch (Throwable th) {
        }
    }

    /**
     * Dialog that fires the touch-cancel callback with code 0 on each touch release it receives,
     * before the normal touch handling runs.
     */
    public class MyDialog extends Dialog {
        public MyDialog(Context context) {
            super(context);
        }

        public MyDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && BaseDialog.this.cancelCallBack != null) {
                BaseDialog.this.cancelCallBack.onFinished(0, null);
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Never returns null: a fresh no-op callback is built when none was set.
     */
    public CLoginCallback getLoginCallBack() {
        return this.loginCallBack == null ? new CLoginCallback() {
            @Override
            public void onChargeFinished(int errorCode, JSONObject data) {
            }

            @Override
            public void onLoginFinished(int errorCode, JSONObject data) {
            }
        } : this.loginCallBack;
    }

    public CSdkCallback getCallBack() {
        return this.callBack == null ? new CSdkCallback() {
            @Override
            public void onFinished(int errorCode, JSONObject data) {
            }
        } : this.callBack;
    }

    public Bundle getBundleInfo() {
        return this.bundleInfo;
    }

    /**
     * A non-positive width or height means MATCH_PARENT; for example, (600, 0) gives 600 wide and
     * full height. The dialog must already exist.
     */
    public void setDialogWidth(int width, int height) {
        if (width <= 0) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (height <= 0) {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        this.dialog.getWindow().setLayout(width, height);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds the fragment with commitAllowingStateLoss, so it can be shown after the host has saved
     * its state. If a reflected field is missing or inaccessible, that step is skipped and the add
     * still goes ahead.
     */
    @Override
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        // Adjust DialogFragment's internal state flags via reflection before adding it
        try {
            Field dismissedField = DialogFragment.class.getDeclaredField("mDismissed");
            dismissedField.setAccessible(true);
            // Setting mDismissed false and mShownByMe true mirrors what DialogFragment.show sets
            // before adding.
            dismissedField.set(this, false);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e2) {
        }
        try {
            Field flagField = DialogFragment.class.getDeclaredField("mShownByMe");
            flagField.setAccessible(true);
            flagField.set(this, true);
        } catch (IllegalAccessException e3) {
        } catch (NoSuchFieldException e4) {
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
