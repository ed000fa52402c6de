/*
 * Opens a companion app through a custom-scheme VIEW intent. When no activity can handle the
 * intent, it shows a dialog offering to open the app's install page in a browser.
 * launchWithReferer builds the launch URI from a referer tag, and launchWithUri takes a URI from
 * the caller. Both query the PackageManager first and start the activity only when a match exists.
 * Opening the install page first checks network availability through Util and shows an error
 * dialog when offline.
 */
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

public class FullmiereLauncher {
    /**
     * Values for the referer query parameter of both the launch URI and the install-page URI.
     */
    public final static String REFERER_TOP = "casio_exr_top";
    public final static String REFERER_QT = "casio_exr_qt";
    public final static String REFERER_BT = "casio_exr_bt";
    public final static String REFERER_ST = "casio_exr_st";

    public static void launchWithReferer(final ContextWrapper inContextWrapper, final String inReferer,
                                         final DialogInterface.OnDismissListener
                                                 inOnDismissListener,
                                         final NetworkStateChecker inNetworkStateChecker) {
        // Nothing happens when the context or its PackageManager is null.
        if (inContextWrapper != null) {
            PackageManager thePackageManager = inContextWrapper.getPackageManager();
            if (thePackageManager != null) {
                final Intent theLaunchIntent = new Intent(Intent.ACTION_VIEW);
                theLaunchIntent.setData(launchUrlWithReferer(inReferer));
                // NEW_TASK lets a non-Activity context start the activity, and SINGLE_TOP reuses
                // an instance already on top instead of stacking another one.
                theLaunchIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // MATCH_DEFAULT_ONLY limits the query to activities in the DEFAULT category, which
                // are the ones an implicit startActivity resolves to, so an empty list means no
                // installed app handles the scheme.
                final List<ResolveInfo> theResolveInfos =
                        thePackageManager.queryIntentActivities(theLaunchIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                if (theResolveInfos.size() > 0) {
                    inContextWrapper.startActivity(theLaunchIntent);
                } else {
                    // The positive button goes on to showInstallSite with the same referer, and
                    // Cancel only dismisses the dialog.
                    AlertDialog theAlertDialog = new AlertDialog.Builder(inContextWrapper)
                            .setTitle(LocalizedString.getString("Fullmiere app needed"))
                            .setMessage(LocalizedString.getString(
                                    "Install Fullmiere app when preview photos."))
                            .setPositiveButton(LocalizedString.getString("Go to install"),
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            FullmiereLauncher.showInstallSite(
                                                    inContextWrapper, inReferer, inNetworkStateChecker);
                                        }
                                    })
                            .setNegativeButton(LocalizedString.getString("Cancel"),
                                    null)
                            .show();
                    // The listener is set after show() and runs on any dismissal, by either button
                    // or by back.
                    theAlertDialog.setOnDismissListener(inOnDismissListener);
                }
            }
        }
    }

    /**
     * Same flow as launchWithReferer, but for the given URI. The install button opens the install
     * page with the top referer, since the URI itself has no handler.
     */
    public static void launchWithUri(final ContextWrapper inContextWrapper, final String inUriString,
                                     final DialogInterface.OnDismissListener
                                             inOnDismissListener,
                                     final NetworkStateChecker inNetworkStateChecker) {
        if (inContextWrapper != null) {
            PackageManager thePackageManager = inContextWrapper.getPackageManager();
            if (thePackageManager != null) {
                final Intent theLaunchIntent = new Intent(Intent.ACTION_VIEW);
                // Uri.parse does not validate the string; whether anything handles it is decided
                // by the activity query below.
                theLaunchIntent.setData(Uri.parse(inUriString));
                theLaunchIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                final List<ResolveInfo> theResolveInfos =
                        thePackageManager.queryIntentActivities(theLaunchIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                if (theResolveInfos.size() > 0) {
                    inContextWrapper.startActivity(theLaunchIntent);
                } else {
                    AlertDialog theAlertDialog = new AlertDialog.Builder(inContextWrapper)
                            .setTitle(LocalizedString.getString("Fullmiere app needed"))
                            .setMessage(LocalizedString.getString(
                                    "Install Fullmiere app when preview photos."))
                            .setPositiveButton(LocalizedString.getString("Go to install"),
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            FullmiereLauncher.showInstallSiteWithUri(
                                                    inContextWrapper, inUriString, inNetworkStateChecker);
                                        }
                                    })
                            .setNegativeButton(LocalizedString.getString("Cancel"),
                                    null)
                            .show();
                    theAlertDialog.setOnDismissListener(inOnDismissListener);
                }
            }
        }
    }

    public static boolean isSupportedWithOsVersion() {
        // ICE_CREAM_SANDWICH is API 14, so this is true on API 14 and later.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    private static Uri launchUrlWithReferer(final String inReferer) {
        // Example: tag t gives the query referer=t; the tag is appended without URL encoding.
        return Uri.parse("exilimfullmiere://open?referer=" + inReferer);
    }

    private static Uri siteUrlWithReferer(final String inReferer) {
        // Install-page URI with a fixed app type and the referer appended without encoding.
        return Uri.parse("http://install-site.example/1/app_install?apptype=Fullmiere"
                + "&referer=" + inReferer);
    }

    private static void showInstallSite(final ContextWrapper inContextWrapper, final String inReferer,
                                        final NetworkStateChecker inNetworkStateChecker) {
        // A browser intent is started only when the network is available. Otherwise a dialog is
        // shown whose only button just closes it, so the user must retry by hand.
        if (Util.isNetworkAvailable(inContextWrapper)) {
            final Intent theSiteIntent = new Intent(Intent.ACTION_VIEW, siteUrlWithReferer(inReferer));
            inContextWrapper.startActivity(theSiteIntent);
        } else {
            new AlertDialog.Builder(inContextWrapper)
                    .setTitle(LocalizedString.getString("Network Error"))
                    .setMessage(LocalizedString.getString("Connect to network"))
                    .setPositiveButton(LocalizedString.getString("Try later"),
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
        }
    }

    private static void showInstallSiteWithUri(final ContextWrapper inContextWrapper, final String inUriString,
                                        final NetworkStateChecker inNetworkStateChecker) {
        // The URI has no handler, so the install page is the same as launchWithReferer's.
        showInstallSite(inContextWrapper, REFERER_TOP, inNetworkStateChecker);
    }
}
