/*
 * A CompoundButton drawn as a slide toggle: a groove, a square thumb as tall as the view, and
 * on/off icons that slide with the thumb inside a mask shape. adjustMetrics sets all geometry,
 * first from the mask's intrinsic size in the constructor and then from the real bounds on every
 * onLayout. mThumbPosition is the thumb's pixel offset in 0..mThumbScrollRange. setChecked snaps
 * it to one end, and onTouchEvent moves it while dragging. When the finger lifts, stopDrag picks
 * the new state from fling velocity or from the thumb's side of the midpoint, and setChecked
 * applies it.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

public class MySwitch extends CompoundButton {

    private static final String TAG = "MySwitch";

    /**
     * Touch state machine: IDLE until a press lands on the thumb (DOWN), DOWN becomes DRAGGING
     * after moving past half the touch slop, and UP or CANCEL returns to IDLE.
     */
    enum TouchMode {
        IDLE,
        DOWN,
        DRAGGING,
    }

    /**
     * Current view width and height in pixels, used as the drawing area and as the suggested
     * minimum size.
     */
    private Point mSize = new Point();

    /**
     * Thumb inset from the left and top edges, fixed in the constructor at 4 and 0.
     */
    private Point mThumbMargin = new Point();
    private int mThumbSize;
    private int mThumbScrollRange;
    /**
     * Thumb offset from its leftmost place, kept in 0..mThumbScrollRange by setChecked and by the
     * drag clamp.
     */
    private float mThumbPosition;
    
    private PointF mTouch = new PointF();
    private TouchMode mTouchMode = TouchMode.IDLE;

    /**
     * One tracker for the view's lifetime: it gets every touch event, is read in stopDrag and is
     * cleared after a release that was not a drag.
     */
    private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
    private int mTouchSlop;
    private int mMinFlingVelocity;

    private Drawable mThumb;
    private Drawable mGroove;
    private Drawable mBackground;
    private Drawable mDrawableOn;
    private Drawable mDrawableOff;
    private Drawable mMask;

    public MySwitch(Context context) {
        this(context, null);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();

        // load from resources
        TypedArray attributes =
            context.obtainStyledAttributes(attrs, R.styleable.MySwitch, defStyle, 0);
        Resources myResources = context.getResources();
        // The thumb, groove and mask come from fixed resources; only the two icons are styleable,
        // and onDraw draws both.
        mThumb = myResources.getDrawable(R.drawable.stoggle_2);
        mGroove = myResources.getDrawable(R.drawable.sgroove);
        mBackground = myResources.getDrawable(R.drawable.sright_background);
        mDrawableOn = attributes.getDrawable(R.styleable.MySwitch_drawableOn);
        mDrawableOff = attributes.getDrawable(R.styleable.MySwitch_drawableOff);
        attributes.recycle();
        mMask = myResources.getDrawable(R.drawable.smask_background);

        mThumbMargin.x = 4;
        mThumbMargin.y = 0;

        // These early metrics only give a suggested minimum size before layout; onLayout replaces
        // them with the real size.
        adjustMetrics(mMask.getIntrinsicWidth(), mMask.getIntrinsicHeight());

        // Clickable so that super.onTouchEvent turns a tap that never becomes a drag into a click,
        // which toggles through setChecked.
        setClickable(true);
    }

    public void setChecked(boolean inChecked) {
        Log.i(TAG, "setChecked: " + inChecked);
        super.setChecked(inChecked);
        // Snaps to an end: with a range of 54, checked puts the thumb at 54 and unchecked at 0.
        mThumbPosition = inChecked ? getThumbScrollRange() : 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (isEnabled()) {
                    // Only a press on the thumb, grown by half the slop, can start a drag; any
                    // other press stays IDLE and is treated as a plain tap.
                    if (hitThumb(x, y)) {
                        mTouchMode = TouchMode.DOWN;
                        mTouch.x = x;
                        mTouch.y = y;
                    }
                }
                result = super.onTouchEvent(event);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                switch (mTouchMode) {
                    case IDLE:
                        result = super.onTouchEvent(event);
                        break;

                    case DOWN: {
                        float dx = Math.abs(x - mTouch.x);
                        float dy = Math.abs(y - mTouch.y);
                        // Integer half of the system slop: with slop 16, a move of more than 8 px
                        // on either axis starts a drag.
                        if (dx > mTouchSlop / 2 || dy > mTouchSlop / 2) {
                            mTouchMode = TouchMode.DRAGGING;
                            if (getParent() != null) {
                                // Keeps a scrolling parent from taking over the gesture once
                                // dragging starts.
                                getParent().requestDisallowInterceptTouchEvent(true);
                            }

                            // Resetting the reference point here keeps the thumb from jumping by
                            // the distance already moved.
                            mTouch.x = x;
                            mTouch.y = y;
                            // Returns without calling super, so this move does not take part in
                            // click handling.
                            return true;
                        } else {
                            result = super.onTouchEvent(event);
                        }
                        break;
                    }

                    case DRAGGING: {
                        float dx = x - mTouch.x;
                        float dy = y - mTouch.y;
                        // Only horizontal movement counts. Example: position 50, dx +10, range 54
                        // gives min(60, 54) = 54.
                        float newPos = Math.max(0,
                            Math.min(mThumbPosition + dx, getThumbScrollRange()));
                        if (newPos != mThumbPosition) {
                            mThumbPosition = newPos;
                            // The reference moves only when the thumb does, so a finger that
                            // overshoots an end must come back before the thumb follows.
                            mTouch.x = x;
                            invalidate();
                        }
                        break;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // stopDrag sets the state and sends super a CANCEL, so a drag never also counts as
                // a click.
                if (mTouchMode == TouchMode.DRAGGING) {
                    mTouchMode = TouchMode.IDLE;
                    stopDrag(event);
                    return true;
                }
                mTouchMode = TouchMode.IDLE;
                
                mVelocityTracker.clear();
                result = super.onTouchEvent(event);
                break;
            }

            default:
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // This is the mask's intrinsic size until the first layout, then the last laid-out size.
        return mSize.x;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return mSize.y;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed on every layout so thumb size and range follow the real bounds.
        adjustMetrics(right - left, bottom - top);
        if (changed) {
            // A state set before the first layout was placed with no range yet.
            mThumbPosition = isChecked() ? getThumbScrollRange() : 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        Rect bounds = new Rect(0, 0, mSize.x, mSize.y);
        canvas.save();
        Rect clipRect = new Rect(bounds);
        // The groove is clipped 2 px inside each edge.
        clipRect.inset(2, 2);
        canvas.clipRect(clipRect);
        mGroove.setBounds(bounds);
        mGroove.draw(canvas);
        canvas.restore();

        // mask
        Bitmap maskBitmap = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        mMask.setBounds(bounds);
        mMask.draw(new Canvas(maskBitmap));
        // thumb
        bounds = getThumbBounds();
        // Horizontal centre of the thumb; drawIcon places both icons relative to it.
        int center = (bounds.left + bounds.right) / 2;
        mThumb.setBounds(bounds);
        mThumb.draw(canvas);

        Bitmap imageBitmap = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(imageBitmap);
        // Both icons go onto a transparent bitmap, On to the left of the thumb and Off to the
        // right, so they slide with it.
        drawIcon(tempCanvas, mDrawableOn, center, true);
        drawIcon(tempCanvas, mDrawableOff, center, false);

        Paint xferPaint = new Paint();
        // DST_IN keeps icon pixels only where the mask has alpha, so anything outside the mask
        // shape is cut away.
        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tempCanvas.drawBitmap(maskBitmap, 0, 0, xferPaint);
        canvas.drawBitmap(imageBitmap, 0, 0, null);

        canvas.restore();
    }

    private void stopDrag(MotionEvent event) {
        // A change is committed only on UP while enabled; on CANCEL or when disabled, the old
        // state is reapplied, which snaps the thumb back.
        boolean commitChange = isEnabled() && event.getAction() == MotionEvent.ACTION_UP;
        cancelSuperTouch(event);

        boolean isNewState = false;
        if (commitChange) {
            mVelocityTracker.computeCurrentVelocity(1000);
            float xvel = mVelocityTracker.getXVelocity();
            // Velocity is in px/s; a fast horizontal fling decides by direction, with rightward
            // meaning checked. Otherwise, with range 54, a position of 27 or more means checked.
            if (Math.abs(xvel) > mMinFlingVelocity) {
                isNewState = xvel > 0;
            } else {
                isNewState = mThumbPosition >= getThumbScrollRange() / 2;
            }
            setChecked(isNewState);
        } else {// cancelAll
            isNewState = isChecked();
            setChecked(isNewState);
        }
    }

    private void cancelSuperTouch(MotionEvent event) {
        // super gets a CANCEL copy, which ends its pressed state without a click; the copy is
        // recycled and the original event is left unchanged.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private boolean hitThumb(float x, float y) {
        Rect rect = getThumbBounds();
        // A negative inset grows the rect on every side; with slop 16 that is 8 px.
        rect.inset(-mTouchSlop / 2, -mTouchSlop / 2);
        return rect.contains((int) x, (int) y);
    }

    private void drawIcon(Canvas canvas, Drawable icon, int center, boolean turnToLeft) {
        int w = icon.getIntrinsicWidth();
        int h = icon.getIntrinsicHeight();
        // Distance from thumb centre to icon centre. Example: width 100, margin 4, thumb 40 gives
        // 20 + (100 - 8 - 40) / 2 = 46.
        int xoffset = mThumbSize / 2 + (mSize.x - mThumbMargin.x * 2 - mThumbSize) / 2;
        if (turnToLeft)
            xoffset = -xoffset;

        int x = center + xoffset - w / 2;
        // Icons are centred vertically at their intrinsic size.
        int y = (mSize.y - h) / 2;
        Rect bounds = new Rect(x, y, x + w, y + h);
        icon.setBounds(bounds);
        icon.draw(canvas);
    }

    private Rect getThumbBounds() {
        Rect rect = new Rect(mThumbMargin.x, mThumbMargin.y, mThumbMargin.x + mThumbSize,
            mThumbMargin.y + mThumbSize);
        rect.offset((int) mThumbPosition, 0);
        return rect;
    }

    private int getThumbScrollRange() {
        return mThumbScrollRange;
    }

    private void adjustMetrics(int width, int height) {
        mSize.x = width;
        mSize.y = height;

        // The thumb is square, with its side equal to the view height.
        mThumbSize = mSize.y;
        // Example: width 100, margin 4, height 40 gives 100 - 8 - 40 + 2 = 54, so at the far end
        // the thumb's right edge sits at 98.
        mThumbScrollRange = mSize.x - mThumbMargin.x * 2 - mThumbSize + 2;
    }
}
