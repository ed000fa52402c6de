/*
 * Button handler shown during the location wait. It drops the owner's dialog reference and sets
 * mAbort on the running GetLocation, leaving mNoSave unchanged, unlike LocationNoSaveListener.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.DialogInterface;

class LocationAbortListener implements DialogInterface.OnClickListener {
    private final LiveViewActivity.RecentGetter recentGetter;
    private final LiveViewActivity.RecentGetter.GetLocation getLocation;

    LocationAbortListener(LiveViewActivity.RecentGetter recentGetter,
            LiveViewActivity.RecentGetter.GetLocation getLocation) {
        this.recentGetter = recentGetter;
        this.getLocation = getLocation;
    }

    @Override  // OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        recentGetter.mConfirmDialog = null;
        getLocation.mAbort = true;
    }
}
