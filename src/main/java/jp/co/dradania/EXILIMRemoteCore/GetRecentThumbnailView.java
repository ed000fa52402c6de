/*
 * An ImageView that, before each draw outside edit mode, sizes and places a separately supplied
 * ProgressBar over the image as it is shown. The bar's width becomes 80% of the scaled image
 * width, and when its parent is a RelativeLayout its top margin becomes 30% of the scaled image
 * height. Both mProgressBar and a drawable must be set before the view draws.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * 撮影取り込み時のサムネイル差し替え中のプログレス表示用カスタムクラス。<br>
 * プログレスはサムネイル画像全体の80%の幅で、上から30%の位置に表示される。
 */
public class GetRecentThumbnailView extends ImageView {

	private static final String TAG = "GetRecentThumbnailView"; // ログ表示時使用(暫定)
	
	/**
	 * Assigned from outside; onDraw dereferences it whenever the view is not in edit mode.
	 */
	public ProgressBar mProgressBar;	// プログレスバー
	
	/**
	 * コンストラクタ。ここでは実装しない。
	 * @param context	コンテキスト
	 * @param attrs		アトリビュートセット
	 */
	public GetRecentThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * コンストラクタ。ここでは実装しない。
	 * @param context	コンテキスト
	 */
	public GetRecentThumbnailView(Context context) {
		super(context);
	}
	
	/**
	 * コンストラクタ。ここでは実装しない。
	 * @param context	コンテキスト
	 * @param attrs		アトリビュートセット
	 * @param defStyle	スタイル定義
	 */
	public GetRecentThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (!isInEditMode()) {
			// プログレスバーの幅と位置の調整
			boolean doLayout = false; // リレイアウトを行うかどうか
			final ViewGroup.LayoutParams params = mProgressBar.getLayoutParams(); // プログレスバーのレイアウトパラメータ
			// ImageViewのサイズとイメージサイズをチェックして適切な寸法を算出
			final Rect bounds = getDrawable().getBounds(); // 画像のサイズ（Rectで表す）
			// The smaller ratio fits the whole image in the view. For example, a 300x300 view and
			// a 600x400 image give 0.5, a width of 240 and a top margin of 60.
			final float scaleRatio = Math.min(	// 表示用スケール比
					(float)getWidth() / (float)bounds.width(),	// 横方向のスケール比率
					(float)getHeight() / (float)bounds.height());	// 縦方向のスケール比率
			// プログレスバーの幅を画像全体の80%にする
			final int width = (int) (bounds.width() * scaleRatio * 0.80f);
			// 既存の幅設定とチェックして、変更ある場合のみ対象に設定
			if (params.width != width) {
				params.width = width;
				doLayout = true;
			}
			// Only RelativeLayout parameters get the top margin; any other parent keeps only the
			// width change.
			if (params instanceof RelativeLayout.LayoutParams) {
				// 既存のマージン設定を取得
				final int topMargin = (int) (bounds.height() * scaleRatio * 0.30f);	// マージンを画像全体の30%にする
				// 既存のマージン設定とチェックして、変更ある場合のみ対象を設定
				if (((RelativeLayout.LayoutParams) params).topMargin != topMargin)	{
					((RelativeLayout.LayoutParams) params).topMargin = topMargin;
					doLayout = true;
				}
			}
			if (doLayout) {
				// リレイアウトを実行
				mProgressBar.setLayoutParams(params);
			}
		}
		
		// The image is drawn after the bar has been adjusted, in the same pass.
		super.onDraw(canvas);
	}
}
