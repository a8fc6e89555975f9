// Stand-in for zjlibrary (idv.zijun.liao.zjlibrary.widget), written from the app's callers.
package idv.zijun.liao.zjlibrary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A 0..4 level bar: a rounded gradient track with a round white thumb. The thumb radius r is half
 * the content height; its centre runs from paddingLeft + r (0) to width - paddingRight - r (4).
 * DOWN/MOVE/UP set the level from x; UP then calls the listener once.
 */
public class GradientSeekBar extends View {
    private static final int MAX = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int startColor = Color.BLACK;
    private int endColor = Color.WHITE;
    private int progress;
    private Function1<GradientSeekBar, Unit> listener;

    public GradientSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the gradient's end colour. */
    public void setColors(int color) {
        endColor = color;
        invalidate();
    }

    public void setGradient(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        invalidate();
    }

    /** Sets the level (clamped to 0..4) without calling the listener. */
    public void setValue(int value) {
        progress = Math.max(0, Math.min(MAX, value));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnProgressChangeListener(Function1<GradientSeekBar, Unit> listener) {
        this.listener = listener;
    }

    private float radius() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(200 * density), widthSpec),
                resolveSize(Math.round(24 * density), heightSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float r = radius();
            float span = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * r;
            setValue(span > 0 ? Math.round((event.getX() - getPaddingLeft() - r) * MAX / span) : 0);
            if (action == MotionEvent.ACTION_UP && listener != null) {
                listener.invoke(this);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        if (r <= 0 || right - left < 2 * r) {
            return;
        }
        float cy = getPaddingTop() + r;
        int alpha = isEnabled() ? 255 : 77;
        float half = r / 2f;
        paint.setShader(new LinearGradient(left, 0, right, 0, startColor, endColor, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(left, cy - half, right, cy + half, half, half, paint);
        paint.setShader(null);
        float cx = left + r + (right - left - 2 * r) * progress / MAX;
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, r * 0.9f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        paint.setColor(Color.GRAY);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, r * 0.9f, paint);
    }
}
