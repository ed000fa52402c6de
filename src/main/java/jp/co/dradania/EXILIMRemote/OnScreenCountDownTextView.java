/*
 * A TextView whose text size follows its own size: before each normal draw, the size is set to 30%
 * of the smaller side in pixels.
 */
package jp.co.dradania.EXILIMRemote;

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
        // Example: a 200 x 120 view gets 36 px text.
        float height = (float) (Math.min(getWidth(), getHeight()) * 0.3);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
        super.onDraw(canvas);
    }
}
