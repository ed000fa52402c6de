/*
 * Button handler shown during the location wait. It drops the owner's dialog reference and sets
 * both mAbort and mNoSave on the running GetLocation, whereas LocationAbortListener sets only
 * mAbort.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.DialogInterface;

class LocationNoSaveListener implements DialogInterface.OnClickListener {
    private final LiveViewActivity.RecentGetter recentGetter;
    private final LiveViewActivity.RecentGetter.GetLocation getLocation;

    LocationNoSaveListener(LiveViewActivity.RecentGetter recentGetter,
            LiveViewActivity.RecentGetter.GetLocation getLocation) {
        this.recentGetter = recentGetter;
        this.getLocation = getLocation;
    }

    @Override  // OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        recentGetter.mConfirmDialog = null;
        getLocation.mAbort = true;
        getLocation.mNoSave = true;
    }
}
