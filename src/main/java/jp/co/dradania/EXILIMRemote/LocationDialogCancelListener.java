/*
 * Handles the location-wait dialog being cancelled, for example by the back key. It drops the
 * owner's dialog reference and sets both mAbort and mNoSave on the running GetLocation, the same
 * effect as the LocationNoSaveListener button.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.DialogInterface;

class LocationDialogCancelListener implements DialogInterface.OnCancelListener {
    private final LiveViewActivity.RecentGetter recentGetter;
    private final LiveViewActivity.RecentGetter.GetLocation getLocation;

    LocationDialogCancelListener(LiveViewActivity.RecentGetter recentGetter,
            LiveViewActivity.RecentGetter.GetLocation getLocation) {
        this.recentGetter = recentGetter;
        this.getLocation = getLocation;
    }

    @Override  // DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialog) {
        recentGetter.mConfirmDialog = null;
        getLocation.mAbort = true;
        getLocation.mNoSave = true;
    }
}
