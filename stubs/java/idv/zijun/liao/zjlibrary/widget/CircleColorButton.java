// Stand-in for zjlibrary (idv.zijun.liao.zjlibrary.widget), written from the app's callers.
package idv.zijun.liao.zjlibrary.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A round colour swatch: a filled circle of app:primaryColor with a thin grey ring. */
public class CircleColorButton extends View {
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int primaryColor;

    public CircleColorButton(Context context) {
        this(context, null);
    }

    public CircleColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = Color.WHITE;
        if (attrs != null) {
            int attr = getResources().getIdentifier("primaryColor", "attr", context.getPackageName());
            if (attr != 0) {
                TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
                color = a.getColor(0, attrs.getAttributeIntValue(APP_NS, "primaryColor", Color.WHITE));
                a.recycle();
            } else {
                color = attrs.getAttributeIntValue(APP_NS, "primaryColor", Color.WHITE);
            }
        }
        primaryColor = color;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    /** A disabled button never reaches its OnClickListener, not even through performClick(). */
    @Override
    public boolean performClick() {
        return isEnabled() && super.performClick();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = Math.round(32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float ring = Math.max(1f, getResources().getDisplayMetrics().density);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float r = Math.min(w, h) / 2f - ring;
        if (r <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        int alpha = isEnabled() ? 255 : 77;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primaryColor);
        paint.setAlpha(Color.alpha(primaryColor) * alpha / 255);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setColor(Color.GRAY);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, r, paint);
    }
}
