/*
 * Broadcast receiver that reads the boolean extra "state" (false when absent), stores it as the
 * airplane-mode flag, and has the phone service send its cellular status again.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartalin.service.VirePhone;

public final class PhoneStateReceiver extends BroadcastReceiver {
    private VirePhone phone;

    public PhoneStateReceiver(VirePhone p) {
        super();
        this.phone = p;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean on = intent.getBooleanExtra("state", false);
        VirePhone.setAirplaneModeOn(on);
        VirePhone.sendCellularStatus(this.phone);
    }
}
