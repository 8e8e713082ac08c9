// Stand-in for the swipe button library mobi.yellowbird.swipebtn (not served by any registry):
// a track with a round thumb. Dragging the thumb across most of the track (rightwards when off,
// leftwards when on) toggles the state and tells the listener; a shorter drag springs back.
package mobi.yellowbird.swipebtn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwipeButton extends View {
    /** Part of the thumb's travel a drag must cover to toggle. */
    private static final float TOGGLE_FRACTION = 0.8f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean active;
    private float downX;
    private float dragOffset;
    private OnStateChangeListener onStateChangeListener;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnStateChangeListener(OnStateChangeListener onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(4 * minHeight, widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
    }

    /** How far the thumb can move: the track width less the thumb. */
    private float travel() {
        return Math.max(0, getWidth() - getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragOffset = 0;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                dragOffset = active ? Math.max(-travel(), Math.min(0, dx)) : Math.min(travel(), Math.max(0, dx));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                boolean toggled = travel() > 0 && Math.abs(dragOffset) >= TOGGLE_FRACTION * travel();
                dragOffset = 0;
                if (toggled) {
                    active = !active;
                    if (onStateChangeListener != null) onStateChangeListener.onStateChange(active);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragOffset = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2f;
        trackPaint.setColor(active ? Color.rgb(46, 125, 50) : Color.rgb(117, 117, 117));
        track.set(0, 0, getWidth(), height);
        canvas.drawRoundRect(track, radius, radius, trackPaint);
        float thumbLeft = (active ? travel() : 0) + dragOffset;
        canvas.drawCircle(thumbLeft + radius, radius, radius * 0.8f, thumbPaint);
    }
}
