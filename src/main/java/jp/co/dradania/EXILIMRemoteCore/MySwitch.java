/*
 * A custom on/off switch that draws its own groove, square thumb and two icons, and lets the user
 * tap or drag the thumb. The constructor reads touch settings and drawables and takes a first size
 * from the mask. Layout then replaces that size with the real one. onTouchEvent moves
 * mThumbPosition while dragging and hands the release to stopDrag, which picks the new state and
 * calls setChecked. setChecked snaps the thumb to 0 or to the full range, and onDraw paints
 * everything at mThumbPosition.
 */
package jp.co.dradania.EXILIMRemoteCore;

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

/**
 * ON / OFF のアイコンを持つ独自のスイッチ。
 * つまみ、レール、マスクを自前で描画する。
 */
public class MySwitch extends CompoundButton {

	// TAG文字列
	private static final String TAG = "MySwitch";
	// メトリクス
	private Point mSize = new Point();
	// つまみの描画時サイズの内側マージン
	private Point mThumbMargin = new Point();
	// つまみの幅
	private int mThumbSize;
	// つまみの表示可能範囲
	private int mThumbScrollRange;
	// つまみの位置
	private float mThumbPosition;
	// レールのDrawable
	private Drawable mGroove;
	// つまみのDrawable
	private Drawable mThumb;
	// 背景のDrawable
	private Drawable mBackground;
	// ONのアイコン
	private Drawable mDrawableOn;
	// OFFのアイコン
	private Drawable mDrawableOff;
	// マスク
	private Drawable mMask;
	// タッチ状態
	enum TouchMode {
		/**
		 * IDLE means no thumb touch is in progress, DOWN means the press began on the thumb but
		 * has not moved half the slop yet, and DRAGGING means the thumb follows the finger.
		 */
		IDLE, DOWN, DRAGGING
	};
	// タッチ位置格納
	private PointF mTouch = new PointF();
	// タッチモード
	private TouchMode mTouchMode = TouchMode.IDLE;
	// タッチ認識幅
	private int mTouchSlop;
	// Flingの最小速度
	private int mMinFlingVelocity;
	// Velocityトラッカー 
	private VelocityTracker mVelocityTracker = VelocityTracker.obtain();
	
	public MySwitch(Context context) {
		this(context, null);
	}
	
	public MySwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MySwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
        // Both values are scaled for screen density; half the slop is used both to enlarge the
        // thumb hit area and as the distance that turns a press into a drag.
        final ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        
        // AttributeSet、Resourceの取得
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MySwitch, defStyle, 0); 
		Resources r = context.getResources();
        
		// Drawableの取得
		mThumb = r.getDrawable(R.drawable.stoggle_2);
		mGroove = r.getDrawable(R.drawable.sgroove);
		mBackground = r.getDrawable(R.drawable.sright_background);
		mDrawableOn = a.getDrawable(R.styleable.MySwitch_drawableOn);
		mDrawableOff = a.getDrawable(R.styleable.MySwitch_drawableOff);
		a.recycle();

		mMask = r.getDrawable(R.drawable.smask_background);

		// つまみのマージンの設定
		mThumbMargin.x = 4;
		mThumbMargin.y = 0;
		// Until the first layout, the metrics come from the mask's intrinsic size, and that size
		// is also what getSuggestedMinimumWidth/Height report when the view is measured.
		adjustMetrics(mMask.getIntrinsicWidth(), mMask.getIntrinsicHeight());

		setClickable(true);
	}

	@Override	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		adjustMetrics(right - left, bottom - top);
		if (changed) {
			// A state set before the first layout (e.g. checked in the layout XML) was placed
			// with no range yet, so the thumb is moved to its end with the real range.
			mThumbPosition = isChecked() ? getThumbScrollRange() : 0;
		}
	}
	
	/**
	 * The thumb is square with side equal to the height, and its travel is width - 2*margin -
	 * thumb + 2; for 100x40 the thumb is 40 and the range is 100-8-40+2 = 54, so its left edge
	 * runs from x=4 to x=58.
	 */
	private void adjustMetrics(int w, int h) {
		mSize.x = w;
		mSize.y = h;
		mThumbSize = mSize.y;
		mThumbScrollRange = mSize.x - mThumbMargin.x * 2 - mThumbSize + 2; 		
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		return mSize.x;
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return mSize.y;
	}

    /**
     * Set the checked state of this MySwitch.
     *
     * @param checked The new checked state
     */
    @Override
    public void setChecked(boolean checked) {
		Log.i(TAG, "setChecked: " + checked);
    	
        super.setChecked(checked);
		// A tap toggle, stopDrag and callers in code all pass through here, so a drag released
		// midway always ends with the thumb at 0 or at the full range.
		mThumbPosition = checked ? getThumbScrollRange() : 0;
        invalidate();
    }
	
	private Rect getThumbBounds() {
		Rect r = new Rect(
				mThumbMargin.x,
				mThumbMargin.y,
				mThumbMargin.x + mThumbSize,
				mThumbMargin.y + mThumbSize);
        r.offset((int)mThumbPosition, 0);
        return r;
    }

	private int getThumbScrollRange() {
		return mThumbScrollRange;
    }
	
	private boolean hitThumb(float x, float y) {
		Rect r = getThumbBounds();	// つまみの座標取得
        // A negative inset grows the rectangle by half the slop on each side, so a touch slightly
        // outside the thumb still grabs it.
        r.inset(-mTouchSlop/2, -mTouchSlop/2);
        return r.contains((int)x, (int)y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        // Every event is recorded so that stopDrag can measure the release speed.
        mVelocityTracker.addMovement(ev);
        final float x = ev.getX();
        final float y = ev.getY();

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
        	// A press off the thumb, or while disabled, leaves the mode IDLE, so the events only
        	// reach the superclass call at the end, where a tap toggles the state.
        	if(isEnabled() && hitThumb(x, y)) {
	        	mTouchMode = TouchMode.DOWN;
	            mTouch.x = x;
	            mTouch.y = y;
        	}
        	break;
        }
        case MotionEvent.ACTION_MOVE: {
            switch (mTouchMode) {
            case IDLE:
                break;
            case DOWN: {
            	if(Math.abs(x - mTouch.x) > mTouchSlop / 2 || Math.abs(y - mTouch.y) > mTouchSlop / 2) {
            		mTouchMode = TouchMode.DRAGGING;
                    if (getParent() != null) {
                        // Once a drag starts, the parent is asked not to take the gesture; the
                        // return true here and in DRAGGING keeps these moves away from the
                        // superclass.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    mTouch.x = x;
            		mTouch.y = y;
            		return true;
            	}
            	break;
            }
            case DRAGGING: {
            	float dx = x - mTouch.x;
            	float dy = y - mTouch.y;
            	
                // The new position is clamped to 0..range; with range 54, position 50 and dx +10,
                // it becomes 54.
                final float newPos = Math.max(0, Math.min(mThumbPosition + dx, getThumbScrollRange()));
                if (newPos != mThumbPosition) {
                	mThumbPosition = newPos;
                	// The anchor moves only when the position changes, so while the thumb is
                	// pinned at an end the finger must come back past the last accepted x before
                	// the thumb moves again.
                	mTouch.x = x;
                    invalidate();
                }
                return true;
            }
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            if (mTouchMode == TouchMode.DRAGGING) {
                mTouchMode = TouchMode.IDLE;
                // The drag returns without calling the superclass's UP handling, so the release is
                // not taken as a click that would toggle a second time.
                stopDrag(ev);
                return true;
            }
            mTouchMode = TouchMode.IDLE;
            mVelocityTracker.clear();
            break;
        }
        }
        return super.onTouchEvent(ev);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		
		// つまみの描画に先立って、レールの描画を行う。
		Rect rGroove = new Rect(0,0,mSize.x, mSize.y);
		canvas.save();
		Rect clipR = new Rect(rGroove);
		clipR.inset(2, 2);
		// The groove is clipped 2px inside the view bounds.
		canvas.clipRect(clipR);
		mGroove.setBounds(rGroove);
		mGroove.draw(canvas);
		canvas.restore();

        // マスクイメージの作成
        Bitmap bitmapMask = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        mMask.setBounds(rGroove);
        mMask.draw(new Canvas(bitmapMask));
        
		// つまみの描画
		Rect thumbBounds = getThumbBounds();
		int ox = (thumbBounds.left + thumbBounds.right)/2;	// 中心
		mThumb.setBounds(thumbBounds);
		// The thumb goes straight onto the canvas, and the masked icon layer is drawn over it
		// afterwards.
		mThumb.draw(canvas);
		// ON / OFF アイコンの描画
		// 透過マスクを追加するためのイメージをテンポラリで作成
        Bitmap bitmapImage = Bitmap.createBitmap(mSize.x, mSize.y, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmapImage);
		// On アイコン作成
        drawIcon(canvasTemp, mDrawableOn, ox, true);
		// Off アイコン作成
        drawIcon(canvasTemp, mDrawableOff, ox, false);

		// マスク
        Paint paint = new Paint(); 
        // DST_IN keeps icon pixels only where the mask has alpha, scaled by that alpha, so an icon
        // slid outside the mask shape is hidden.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvasTemp.drawBitmap(bitmapMask, 0, 0, paint); 

        // テンポラリイメージの表示
        canvas.drawBitmap(bitmapImage, 0, 0, null);
        
		canvas.restore();
	}

	/**
	 * Each icon is centred a fixed distance from the thumb centre, with On to the left and Off to
	 * the right. At 100x40 the distance is 20+(100-8-40)/2 = 46. Unchecked, ox=24, so Off sits at
	 * 70 and On at -22, outside the bitmap. Checked at 54, ox=78, so On sits at 32.
	 */
	private void drawIcon(Canvas canvas, Drawable icon, int ox, boolean isLeft) {
		int w = icon.getIntrinsicWidth();
		int h = icon.getIntrinsicHeight();
		
		// つまみの中央からアイコン中央までの距離を割り出し
		int th = (mSize.x - mThumbMargin.x * 2 - mThumbSize)/2; 
		th = mThumbSize/2 + th;
		if(isLeft) {
			th = -th;
		}
		
		// アイコンの位置設定
		int l = ox + th - w/2;
		// The icon is centred vertically in the view.
		int t = (mSize.y - h)/2;
		Rect r = new Rect(l, t, l+w, t+h);
		icon.setBounds(r);
		icon.draw(canvas);
	}

    private void stopDrag(MotionEvent ev) {
        // The new state is applied only on a real UP while enabled; a cancel, or a disabled view,
        // puts the thumb back at the current state.
        final boolean commitChange = isEnabled() && (ev.getAction() == MotionEvent.ACTION_UP);
        // The superclass gets a cancelled copy so that its own press handling for this gesture is
        // dropped.
        cancelSuperTouch(ev);
        if (commitChange) {
            //--- 速度を元に新しい状態を割り出す
            boolean newState;
            // Velocity is measured in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);	// 1秒あたりのピクセル数
            float xVel = mVelocityTracker.getXVelocity();
            if (Math.abs(xVel) > mMinFlingVelocity) {
                // A fling faster than the minimum decides the state by its direction alone:
                // rightward means checked.
                newState = xVel > 0;
            } else {
            	// レール上のつまみの位置から決定
                newState = mThumbPosition >= getThumbScrollRange() / 2;
            }
            //--- 状態を設定
            setChecked(newState);
        } else {
            // Re-applying the current state snaps the thumb back to its end.
            setChecked(isChecked());
        }
    }

    private void cancelSuperTouch(MotionEvent ev) {
        // A copy is changed rather than the incoming event, and it is recycled once the superclass
        // is done with it.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
