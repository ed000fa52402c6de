/*
 * A TextView whose text size is recomputed on each draw as 30% of its smaller side, in pixels, so
 * the text follows the current view size.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class OnScreenCountDownTextView extends TextView {
	private static final String TAG = "OnScreenCountDownTextView";

	public OnScreenCountDownTextView(Context context) {
		super(context);
	}

	public OnScreenCountDownTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnScreenCountDownTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For example, a 200x100 view gets 30px text.
		float maxTextSize = (float)(Math.min(getWidth(), getHeight())*0.3);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
		super.onDraw(canvas);
	}
}
