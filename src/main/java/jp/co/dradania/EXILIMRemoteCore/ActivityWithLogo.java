/*
 * Switches the logo image and its bottom margin between landscape and portrait variants. The
 * activity does this each time it resumes and on every configuration change it receives.
 * Subclasses supply a layout that contains an ImageView with the id logo.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ロゴを表示するアクティビティの共通処理をするクラス。
 */
public class ActivityWithLogo extends Activity {

    /**
     * タグ。
     */
    private static final String TAG = "ActivityWithLogo";

    /**
     * 構成変更時に呼び出されます。
     *
     * @param inNewConfig 新しい構成。
     */
    @Override
    public void onConfigurationChanged(Configuration inNewConfig)  {
        super.onConfigurationChanged(inNewConfig);

        adjustToConfiguration(inNewConfig);
    }

    /**
     * アクティビティのレジューム時に呼び出されます。
     */
    @Override
    protected void onResume() {
        super.onResume();

        Configuration theConfiguration = getResources().getConfiguration();
        // On resume the current configuration is applied, so the logo also matches an orientation
        // that changed while the activity was not running.
        adjustToConfiguration(theConfiguration);
    }

    /**
     * 構成に合わせて、ロゴの位置を調整します。
     *
     * @param inConfiguration 構成。
     */
    protected void adjustToConfiguration(Configuration inConfiguration)  {
        boolean theIsLandscape = (inConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // The current layout must contain an ImageView with this id, or the getLayoutParams call
        // below throws NullPointerException.
        ImageView theLogo =  (ImageView)findViewById(R.id.logo);
        ViewGroup.LayoutParams theLayoutParams = theLogo.getLayoutParams();
        if (theLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            // The margin is 13 dp in landscape and 22 dp in portrait, converted to pixels for this
            // activity's display. It is only changed when the parent layout supports margins.
            int theBottomMargin = (int)Util.dipToPix(theIsLandscape ? 13 : 22, this);
            ((ViewGroup.MarginLayoutParams)theLayoutParams).bottomMargin = theBottomMargin;
            theLogo.setLayoutParams(theLayoutParams);
        }
        int theDrawable = (theIsLandscape ?  R.drawable.exilim_yoko : R.drawable.exilim_tate);
        theLogo.setImageResource(theDrawable);
    }
}
