package jp.co.dradania.EXILIMRemoteCore;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

/**
 * Scene application launcher class
 */
public class SceneLauncher {
    
    public static final String REFERER_TOP = "casio_exr_top";
    public static final String REFERER_ST = "casio_exr_st";
    public static final String REFERER_BT = "casio_exr_bt";
    public static final String REFERER_QT = "casio_exr_qt";
    
    /**
     * Launch scene application with specified referer.
     * 
     * If scene application not installed, install dialog shown.
     * If not connect to internet when select install,
     * After alert message about not connect showed.
     * If connected to internet when select install,
     * Go to install site of scene application.
     * Specify referer when redirect to install site.
     * 
     * @param inContextWrapper      context wrapper
     * @param inReferer             referer
     * @param inOnDismissListener   on dismiss listener for install dialog
     * @param inNetworkStateChecker network state checker
     */
    public static void launchWithReferer(final ContextWrapper inContextWrapper,
            final String inReferer, DialogInterface.OnDismissListener inOnDismissListener, final NetworkStateChecker inNetworkStateChecker) {
    	if (inContextWrapper != null) {
	        PackageManager thePackageManager = inContextWrapper.getPackageManager();
	        if (thePackageManager != null) {
	        	Intent theLaunchIntent = new Intent(Intent.ACTION_VIEW);
	        	theLaunchIntent.setData(launchUrlWithReferer(inReferer));
	        	// FLAG_ACTIVITY_NEW_TASK is required because the wrapper may not be an Activity,
	        	// and starting an activity from a non-activity context needs it.
	        	theLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	// Checking for a handler first keeps startActivity from throwing
	        	// ActivityNotFoundException. An empty result is also what shows the install
	        	// dialog. MATCH_DEFAULT_ONLY limits the query to activities that startActivity
	        	// itself would pick for this implicit intent.
	        	List<ResolveInfo> theResolveInfos = thePackageManager.queryIntentActivities(theLaunchIntent, PackageManager.MATCH_DEFAULT_ONLY);
	        	if(theResolveInfos.size() > 0){
	        		inContextWrapper.startActivity(theLaunchIntent);
	        	}
	        	else {
	        		// scene application not installed.
	        		AlertDialog theAlertDialog = new AlertDialog.Builder(inContextWrapper)
	                    .setTitle(LocalizedString.getString("Scene app needed"))
	                    .setMessage(LocalizedString.getString("Install Scene app when preview photos."))
	                    .setPositiveButton(LocalizedString.getString("Go to install"),
	                        new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                    // Network state is checked when the button is pressed, not
	                                    // when the dialog is shown.
	                                    showInstallSite(inContextWrapper, inReferer, inNetworkStateChecker);
	                                }
	                        })
	                    .setNegativeButton(LocalizedString.getString("Cancel"),
	                        null)
	                    .show();
	                // The listener is attached after show(), but it still fires on every
	                // dismissal: Cancel, back, or "Go to install".
	                theAlertDialog.setOnDismissListener(inOnDismissListener);
	        	}
	        }
    	}
    }
    
    /**
     * Check supported with OS version
     */
    public static boolean isSupportedWithOsVersion() {
        // ICE_CREAM_SANDWICH is API level 14; older devices report false.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }
    
    /**
     * Go to install site
     * @param inContextWrapper
     * @param inReferer
     * @param inNetworkStateChecker network state checker
     */
    private static void showInstallSite(final ContextWrapper inContextWrapper, final String inReferer,
            final NetworkStateChecker inNetworkStateChecker) {
        if (Util.isNetworkAvailable(inContextWrapper)) {
            Intent theSiteIntent = new Intent(Intent.ACTION_VIEW, siteUrlWithReferer(inReferer));
            inContextWrapper.startActivity(theSiteIntent);
        }
        else {
            new AlertDialog.Builder(inContextWrapper)
                .setTitle(LocalizedString.getString("Network Error"))
                .setMessage(LocalizedString.getString("Connect to network"))
                .setPositiveButton(LocalizedString.getString("Try later"),
                    new DialogInterface.OnClickListener() {
                        // This is intentionally a no-op, so the button only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                .show();
        }
    }
    
    /**
     * Launch URL for scene application with referrer
     * @param inReferer referrer
     * @return url
     */
    private static Uri launchUrlWithReferer(final String inReferer) {
        // The referer is appended without encoding, so it must use only URL-safe characters, as
        // the REFERER constants do.
        return Uri.parse("scn-jp://open?view=photos&referer=" + inReferer);
    }
    
    /**
     * Install site URL for scene application with referrer
     * @param inReferer referrer
     * @return url
     */
    private static Uri siteUrlWithReferer(final String inReferer) {
        // The same encoding rule applies to this URL.
        return Uri.parse("http://go.install.example/1/app_install?apptype=scene&referer=" + inReferer);
    }
}
