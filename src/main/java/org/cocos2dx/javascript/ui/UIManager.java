package org.cocos2dx.javascript.ui;

import android.content.Context;

import com.ads.ResourceUtils;

/**
 * Resource ids by name for the dialogs, which look their layouts, views and art up by name in the
 * app's package. The lookups are com.ads.ResourceUtils'.
 */
public class UIManager {
    public static int getLayout(Context context, String name) {
        return ResourceUtils.INSTANCE.getLayoutId(context, name);
    }

    public static int getID(Context context, String name) {
        return ResourceUtils.INSTANCE.getIdentifierId(context, name);
    }

    public static int getDrawable(Context context, String name) {
        return ResourceUtils.INSTANCE.getDrawableId(context, name);
    }

    public static int getColor(Context context, String name) {
        return ResourceUtils.INSTANCE.getColorId(context, name);
    }

    public static int dip2px(Context context, float dpValue) {
        return ResourceUtils.INSTANCE.dpToPx(context, dpValue);
    }
}
