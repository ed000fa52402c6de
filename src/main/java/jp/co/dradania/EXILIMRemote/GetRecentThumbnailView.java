/*
 * An ImageView that, before each draw, sizes and places an attached progress bar relative to the
 * image as displayed. The bar's width is set to 80% of the scaled image width. When the bar sits
 * in a RelativeLayout, its top margin is set to 30% of the scaled image height.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class GetRecentThumbnailView extends ImageView {
    private static final String TAG = "GetRecentThumbnailView";
    /**
     * Must be set, and a drawable present, before the first draw outside edit mode.
     */
    public ProgressBar mProgressBar;

    public GetRecentThumbnailView(Context context) {
        super(context);
    }

    public GetRecentThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GetRecentThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            boolean changed = false;
            ViewGroup.LayoutParams params = mProgressBar.getLayoutParams();
            Rect bounds = getDrawable().getBounds();
            // The scale that fits the drawable inside the view. Example: a 400x300 view with an
            // 800x400 drawable gives min(0.5, 0.75) = 0.5, so the width is 320 and the top margin
            // is 60.
            float ratio =
                Math.min((float) getWidth() / bounds.width(), (float) getHeight() / bounds.height());

            int width = (int) (bounds.width() * ratio * 0.8f);
            if (params.width != width) {
                params.width = width;
                changed = true;
            }

            if (params instanceof RelativeLayout.LayoutParams) {
                int topMargin = (int) (bounds.height() * ratio * 0.3f);
                if (((RelativeLayout.LayoutParams) params).topMargin != topMargin) {
                    ((RelativeLayout.LayoutParams) params).topMargin = topMargin;
                    changed = true;
                }
            }
            // The params are applied only on a change, since setLayoutParams requests a new
            // layout.
            if (changed)
                mProgressBar.setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
