/*
 * Opens photo preview in a separate app through a custom-scheme VIEW intent that carries a referer
 * tag. The intent is started only if the package manager finds a default activity for it.
 * Otherwise a dialog offers to install the app, and its confirm button opens a web page tagged
 * with the same referer. When no network is available, a second dialog just tells the user to
 * connect.
 */
package jp.co.dradania.EXILIMRemote;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public class SceneLauncher {
    /**
     * Referer values intended for the inReferer argument; each is appended to both the launch and
     * install URLs.
     */
    public static final String REFERER_QT  = "casio_exr_qt";
    public static final String REFERER_TOP = "casio_exr_top";
    public static final String REFERER_ST  = "casio_exr_st";
    public static final String REFERER_BT  = "casio_exr_bt";

    /**
     * Launch the Scene app, or offer to install it when it is not available.
     * 
     *  @param inContextWrapper      : Activity
     *  @param inReferer             : "casio_exr_top"/"casio_exr_qt"/"casio_exr_st"/"casio_exr_bt"
     *  @param inOnDismissListener   : OnDismissListener
     *  @param inNetworkStateChecker : NetworkStateChecker
     */
    public static void launchWithReferer(final ContextWrapper inContextWrapper, final String inReferer, DialogInterface.OnDismissListener inOnDismissListener, final NetworkStateChecker inNetworkStateChecker) {
        // With a null context or package manager, nothing is launched and no dialog appears.
        if (inContextWrapper != null) {
            final PackageManager thePackageManager = inContextWrapper.getPackageManager();
            if (thePackageManager != null) {

                // SceneプレビューIntentの設定
                Intent theLaunchIntent = new Intent(Intent.ACTION_VIEW);
                theLaunchIntent.setData(launchUrlWithReferer(inReferer));
                // NEW_TASK lets the intent be started from any context, and SINGLE_TOP avoids
                // stacking a second copy if the target is already on top.
                theLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // MATCH_DEFAULT_ONLY limits the check to activities that startActivity itself
                // would pick, so the launch branch has a handler.
                List<ResolveInfo> theResolveInfos = thePackageManager.queryIntentActivities(theLaunchIntent, PackageManager.MATCH_DEFAULT_ONLY);

                if (theResolveInfos.size() > 0) {
                    inContextWrapper.startActivity(theLaunchIntent);
                } else {
                    AlertDialog theAlertDialog = (new AlertDialog.Builder(inContextWrapper))
                    .setTitle(LocalizedString.getString("Scene app needed"))
                    .setMessage(LocalizedString.getString("Install Scene app when preview photos."))
                    .setPositiveButton(LocalizedString.getString("Go to install"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showInstallSite(inContextWrapper, inReferer, inNetworkStateChecker);
                        }
                    })
                    .setNegativeButton(LocalizedString.getString("Cancel"), null)
                    .show();
                    // The caller's dismiss listener is attached only to this install dialog, so it
                    // is never called when the app launches directly.
                    theAlertDialog.setOnDismissListener(inOnDismissListener);
                }
            }
        }
    }

    /**
     * Check if the OS running is supported.
     * @return true=supported
     */
    public static boolean isSupportedWithOsVersion() {
        // True from API level 14 onward.
        return (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT);
    }

    private static void showInstallSite(ContextWrapper inContextWrapper, String inReferer, NetworkStateChecker inNetworkStateChecker) {
        // The network check here uses Util.isNetworkAvailable on the context.
        if (Util.isNetworkAvailable(inContextWrapper)) {
            Intent theSiteIntent = new Intent(Intent.ACTION_VIEW, siteUrlWithReferer(inReferer));
            inContextWrapper.startActivity(theSiteIntent);
        } else {
            new AlertDialog.Builder(inContextWrapper)
            .setTitle(LocalizedString.getString("Network Error"))
            .setMessage(LocalizedString.getString("Connect to network"))
            .setPositiveButton(LocalizedString.getString("Try later"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
        }
    }

    /**
     * The referer is concatenated without encoding, so it must already be safe in a query string.
     */
    private static Uri launchUrlWithReferer(String inReferer) {
        return Uri.parse("scn-jp://open?view=photos&referer=" + inReferer);
    }

    private static Uri siteUrlWithReferer(String inReferer) {
        return Uri.parse("http://install.example/1/app_install?apptype=scene&referer=" + inReferer);
    }
}
