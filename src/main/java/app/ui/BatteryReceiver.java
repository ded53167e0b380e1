/*
 * Mirrors battery broadcasts into the static battery state on VireBatteryStatus. The level, scale,
 * charging status and plug type are stored there, and a battery event goes out only when at least
 * one of these four values differs from what was stored before.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartalin.service.VireBatteryStatus;

public final class BatteryReceiver extends BroadcastReceiver {
    private VireBatteryStatus status;

    public BatteryReceiver(VireBatteryStatus status) {
        this.status = status;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // When an extra is missing, the defaults are level 0, scale 1, status 1 and plug type 0,
        // so the scale is never left at 0 by a missing extra.
        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 1);
        int batteryStatus = intent.getIntExtra("status", 1);
        int plugType = intent.getIntExtra("plugged", 0);
        // All four values are written before sendBatteryEvent runs, so anything reading them
        // during the event sees one consistent snapshot; a repeated identical broadcast sends
        // nothing.
        if (VireBatteryStatus.getBatteryLevel() != level
                || VireBatteryStatus.getBatteryScale() != scale
                || batteryStatus != VireBatteryStatus.getBatteryStatus()
                || plugType != VireBatteryStatus.getPlugType()) {
            VireBatteryStatus.setBatteryLevel(level);
            VireBatteryStatus.setBatteryScale(scale);
            VireBatteryStatus.setBatteryStatus(batteryStatus);
            VireBatteryStatus.setPlugType(plugType);
            VireBatteryStatus.sendBatteryEvent();
        }
    }
}
