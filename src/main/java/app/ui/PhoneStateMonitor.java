/*
 * Watches phone state and keeps the cellular fields on VirePhone up to date. Network type, data
 * connection state, data activity and signal info are each compared with the stored value, and a
 * cellular status is sent only when they change. A service state change is always stored and sent.
 * Each callback then passes on to the superclass.
 */
package app.ui;

import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

import com.gartalin.service.VirePhone;

import java.util.List;

public final class PhoneStateMonitor extends PhoneStateListener {
    private VirePhone phone;

    public PhoneStateMonitor(VirePhone phone) {
        this.phone = phone;
    }

    @Override
    public final void onCellInfoChanged(List<CellInfo> cellInfo) {
        int networkType = VirePhone.readNetworkType(phone);
        if (networkType != VirePhone.getNetworkTypeIndex()) {
            VirePhone.setNetworkTypeIndex(networkType);
            VirePhone.sendCellularStatus(phone);
        }
        super.onCellInfoChanged(cellInfo);
    }

    @Override
    public final void onDataConnectionStateChanged(int state) {
        // Out-of-range states fall back to 0. For example, if the names array has length 4, a
        // state of 5 or -1 becomes 0, which keeps the index inside the names array.
        if (state < 0 || state >= VirePhone.getDataConnectionNames().length) {
            state = 0;
        }
        if (state != VirePhone.getDataConnectionIndex()) {
            VirePhone.setDataConnectionIndex(state);
            VirePhone.sendCellularStatus(phone);
        }
        // The superclass receives the clamped state, not the raw one.
        super.onDataConnectionStateChanged(state);
    }

    @Override
    public final void onDataActivity(int dir) {
        // The same clamping as for connection state: a direction outside the names array becomes
        // 0.
        if (dir < 0 || dir >= VirePhone.getDataActivityNames().length) {
            dir = 0;
        }
        if (dir != VirePhone.getDataActivityIndex()) {
            VirePhone.setDataActivityIndex(dir);
            VirePhone.sendCellularStatus(phone);
        }
        super.onDataActivity(dir);
    }

    @Override
    public final void onServiceStateChanged(ServiceState serviceState) {
        // No comparison is made here, so every service state callback sends a status.
        VirePhone.setServiceState(serviceState);
        VirePhone.sendCellularStatus(phone);
        super.onServiceStateChanged(serviceState);
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
        VirePhone.SignalInfo newInfo = VirePhone.getSignalInfoOf(phone);
        // The null check makes the first signal callback always store its value and send a status;
        // after that, a status is sent only when equals reports a difference.
        if (VirePhone.getSignalInfo() == null
                || !newInfo.equals(VirePhone.getSignalInfo())) {
            VirePhone.setSignalInfo(newInfo);
            VirePhone.sendCellularStatus(phone);
        }
        super.onSignalStrengthsChanged(signalStrength);
    }
}
