/*
 * Reacts to time tick, time change, timezone change and locale change broadcasts for a
 * VireDateAndTime. While it is stopped, changes are only recorded for later. Otherwise a date
 * update is sent at once, flagged true when the clock or zone actually changed. Other actions are
 * ignored.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartalin.tools.VireDateAndTime;

/**
 * Receiver of system events.
 */
public final class TimeChangeReceiver extends BroadcastReceiver {
    private VireDateAndTime dateTime;
    
    /**
     * Creates the receiver.
     * 
     * @param dateTime
     *            The instance of the class to notify about date change.
     */
    public TimeChangeReceiver(VireDateAndTime dateTime) {
        this.dateTime = dateTime;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean time_tick = action.equals(Intent.ACTION_TIME_TICK);
        boolean time_changed = action.equals(Intent.ACTION_TIME_CHANGED);
        boolean timezone_changed = action.equals(Intent.ACTION_TIMEZONE_CHANGED);
        if (time_tick || time_changed || timezone_changed) {
            // A zone change counts as a time change, so a plain tick sends false while a time or
            // zone change sends true.
            time_changed |= timezone_changed;
            if (VireDateAndTime.isStopped(this.dateTime)) {
                // OR-ing with the stored flag keeps an earlier change pending: a time change
                // followed by a tick while stopped still leaves true.
                VireDateAndTime.setTimeChanged(
                        this.dateTime, 
                        VireDateAndTime.isTimeChanged(this.dateTime) |
                        time_changed);
                return;
            }
            VireDateAndTime.sendDateUpdate(time_changed);
        } else {
            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                // Zone names are reloaded even while stopped, so a pending update later uses the
                // new locale.
                VireDateAndTime.reloadZoneNames();
                if (VireDateAndTime.isStopped(this.dateTime)) {
                    VireDateAndTime.setPendingUpdate(this.dateTime);
                } else {
                    VireDateAndTime.sendDateUpdate(false);
                }
            }
        }
    }
}
