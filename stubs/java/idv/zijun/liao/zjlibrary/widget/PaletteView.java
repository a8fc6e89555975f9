// Stand-in for zjlibrary (idv.zijun.liao.zjlibrary.widget), written from the app's callers.
package idv.zijun.liao.zjlibrary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A hue/saturation colour disc centred in the content area, radius half the smaller content side.
 * Hue is the angle from the +x axis, clockwise on screen (atan2(dy, dx) in degrees, 0..360);
 * saturation is distance / radius; value is always 1. A gesture must start inside the disc:
 * DOWN/MOVE move the marker (points past the rim are clamped to it), UP moves it and calls the
 * listener with the colour.
 */
public class PaletteView extends View {
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0f, 0f, 1f};
    private Function1<Integer, Unit> listener;

    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Moves the marker to the colour's hue and saturation; the listener is not called. */
    public void setSelectedColor(int color) {
        float[] c = new float[3];
        Color.colorToHSV(color, c);
        hsv[0] = c[0];
        hsv[1] = c[1];
        invalidate();
    }

    public void setOnSelectListener(Function1<Integer, Unit> listener) {
        this.listener = listener;
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float radius() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = Math.round(200 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = radius();
        if (!isEnabled() || r <= 0) {
            return false;
        }
        float dx = event.getX() - centerX();
        float dy = event.getY() - centerY();
        float distance = (float) Math.hypot(dx, dy);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (distance > r) {
                return false;
            }
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            hsv[1] = Math.min(1f, distance / r);
            invalidate();
            if (action == MotionEvent.ACTION_UP && listener != null) {
                listener.invoke(Color.HSVToColor(hsv));
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        if (r <= 0) {
            return;
        }
        float cx = centerX();
        float cy = centerY();
        int alpha = isEnabled() ? 255 : 77;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new ComposeShader(new SweepGradient(cx, cy, HUES, null),
                new RadialGradient(cx, cy, r, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP),
                PorterDuff.Mode.SRC_OVER));
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setShader(null);

        double angle = Math.toRadians(hsv[0]);
        float mx = cx + (float) Math.cos(angle) * hsv[1] * r;
        float my = cy + (float) Math.sin(angle) * hsv[1] * r;
        float markerRadius = Math.max(4f, r / 12f);
        paint.setColor(Color.HSVToColor(hsv));
        paint.setAlpha(alpha);
        canvas.drawCircle(mx, my, markerRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        paint.setColor(Color.DKGRAY);
        paint.setAlpha(alpha);
        canvas.drawCircle(mx, my, markerRadius, paint);
    }
}
