/*
 * Holds a non-null drawable as an engine resource and hands out a new drawable from its constant
 * state when one exists, so each caller gets its own instance; subclasses supply size, recycling
 * and resource class. Initialization asks the backing bitmap of a bitmap or animated drawable to
 * prepare for drawing.
 */
package com.dorvanor.sdk.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dorvanor.sdk.gif.AnimatedDrawable;
import com.dorvanor.sdk.util.Preconditions;
import com.dorvanor.sdk.engine.Initializable;
import com.dorvanor.sdk.engine.Resource;

/**
 * A {@link com.dorvanor.sdk.engine.Resource} wrapping an {@link android.graphics.drawable.Drawable}.
 *
 */
public abstract class DrawableResource<T extends Drawable> implements Resource<T>, Initializable {
    public final T drawable;

    public DrawableResource(T drawable) {
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // Without a constant state no new instance can be made, so the wrapped drawable itself is
        // returned and shared between callers.
        if (constantState == null) {
            return drawable;
        } else {
            return (T) constantState.newDrawable();
        }
    }

    @Override
    public void initialize() {
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof AnimatedDrawable) {
            ((AnimatedDrawable) drawable).getBitmap().prepareToDraw();
        }
    }
}
