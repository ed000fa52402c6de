/*
 * Background thread that decides whether to register images after the location wait. It registers
 * them unless location recording is on and no valid location was obtained; in that case the
 * owner's acceptsCancel is called instead.
 */
package jp.co.dradania.EXILIMRemote;

class LocationWaitThread extends Thread {
    private final LiveViewActivity.RecentGetter recentGetter;
    private final LiveViewActivity.RecentGetter.GetLocation getLocation;

    LocationWaitThread(LiveViewActivity.RecentGetter recentGetter,
            LiveViewActivity.RecentGetter.GetLocation getLocation) {
        super();
        this.recentGetter = recentGetter;
        this.getLocation = getLocation;
    }

    /**
     * waitLocationBeValid is called only when location recording is on, so with recording off
     * registImages runs at once without waiting.
     */
    @Override  // Thread
    public void run() {
        // The location record mode is enabled, but no valid location was obtained.
        if (recentGetter.mLocationEnabled && !getLocation.waitLocationBeValid()) {
            recentGetter.acceptsCancel();
        } else {
            recentGetter.registImages();
        }
    }
}
