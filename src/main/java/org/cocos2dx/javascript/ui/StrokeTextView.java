/*
 * Draws outlined text by pairing this view with a second TextView whose paint only strokes. The
 * companion copies this view's text, layout params, measure specs and bounds. onDraw paints it
 * first so the normal fill text lands on top of the outline.
 */
package org.cocos2dx.javascript.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class StrokeTextView extends AppCompatTextView {
    private TextView borderText = null;

    /**
     * The supplied TextView becomes the outline and is changed in place by init.
     */
    public StrokeTextView(Context context, TextView aText) {
        super(context);
        /** 设置描边效果的TextView */
        borderText = aText;
        init(Color.WHITE); // 描边颜色为白色
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The companion is built from the same attributes so its font, size and style match the
        // fill text.
        borderText = new TextView(context, attrs);
        init(Color.WHITE); //描边颜色为白色
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        borderText = new TextView(context, attrs, defStyle);
        init(Color.WHITE); //描边颜色为白色
    }

    /** 初始化 */
    public void init(int color) {
        // The stroke width of 4 is in pixels. Gravity is copied only here, so later setGravity
        // calls on this view are not mirrored.
        TextPaint borderPaint = borderText.getPaint();
        borderPaint.setStrokeWidth(4); // 描边宽度
        borderPaint.setStyle(Paint.Style.STROKE);  //对文字只描边
        borderText.setTextColor(color);  //设置描边颜色
        borderText.setGravity(getGravity());
    }

    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        borderText.setLayoutParams(params);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence borderTxt = borderText.getText();
        //true if borderText's text is not equals to this view
        if (borderTxt == null || !borderTxt.equals(getText())) {
            borderText.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The companion is measured with the same specs so the two texts take the same size.
        borderText.measure(widthMeasureSpec, heightMeasureSpec);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        borderText.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is drawn first so the fill covers its inner half, leaving only the outer edge
        // visible as the outline.
        borderText.draw(canvas); // 先绘制描边
        super.onDraw(canvas); // 再绘制文字
    }
}
