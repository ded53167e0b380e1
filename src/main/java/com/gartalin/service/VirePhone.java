/*
 * Collects cellular status: service state, airplane mode, roaming, signal level, network type,
 * data activity and data connection. init gets the telephony manager and content resolver through
 * reflective calls on the context. It then registers a PhoneStateMonitor with the telephony
 * manager and a PhoneStateReceiver for airplane mode broadcasts. The static setters store the
 * state and indexes that buildStatusJson turns into JSON for getData and sendCellularStatus.
 * setMissedCalls is separate: it counts new missed calls in the call log and passes the count to
 * VireEventUtilities.
 */
package com.gartalin.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.gartalin.engine.VireEvent;
import com.gartalin.engine.VireEventSystem;
import com.gartalin.engine.VireEventUtilities;
import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireServiceComponent;

import java.util.Iterator;
import java.util.List;

import app.ui.PhoneStateMonitor;
import app.ui.PhoneStateReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class VirePhone implements VireServiceComponent {
    /**
     * A stored snapshot, separate from readSignalInfo, which builds a new object on each call;
     * buildStatusJson never reads this field.
     */
    private static SignalInfo signalInfo = null;
    /**
     * Read only by decodeClassName.
     */
    private static final byte[] ENCODED_CLASS_NAME = {74, 67, -46, 58, -21, 2, -22, -5, -2, -3, 46, -61, -20, -7, -14, 7, -17, -14, 62,
            -29, -52, -7, -14, 7, -27, -4};
    private Context context;
    private TelephonyManager telephonyManager = null;
    private PhoneStateMonitor phoneStateListener = null;
    private PhoneStateReceiver phoneStateReceiver = null;
    /**
     * Indexes into the parallel name arrays below; index 0 maps to an empty name.
     */
    private static int networkTypeIndex = 0;
    private static int dataActivityIndex = 0;
    private static int dataConnectionIndex = 0;
    /**
     * Null until setServiceState is called; while it is null, buildStatusJson reports "power_off"
     * and no roaming.
     */
    private static ServiceState serviceState = null;
    private static boolean airplaneModeOn = false;
    /**
     * Ordered to match the ServiceState constants 0 to 3, so getState() indexes the array
     * directly.
     */
    private static final String[] serviceStateNames = {"in_service", "out_of_service", "emergency_only", "power_off"};
    /**
     * Indexed by TelephonyManager network type constants 0 to 15. networkClassNames runs parallel
     * to it, so type 13 gives "LTE" and "4G".
     */
    private static final String[] networkTypeNames = {"", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO revision 0", "EVDO revision A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDen", "EVDO revision B", "LTE", "eHRPD", "HSPA+"};
    private static final String[] networkClassNames = {"", "2G", "2G", "3G", "2G", "3G", "3G", "2G", "3G", "3G", "3G", "2G", "3G", "4G", "3G", "3G"};
    /**
     * Ordered like TelephonyManager's data activity constants 0 to 4, and dataConnectionNames like
     * its data connection constants 0 to 3.
     */
    private static final String[] dataActivityNames = {"none", "in", "out", "inout", "dormant"};
    private static final String[] dataConnectionNames = {"disconnected", "connecting", "connected", "suspended"};

    /**
     * level and asuLevel start at 0 and 99, and stay there when no registered cell is found.
     */
    public final class SignalInfo {
        private VirePhone phone;
        public int level = 0;
        public int asuLevel = 99;

        public SignalInfo() { this.phone = VirePhone.this; }
        /**
         * Two snapshots are equal when level and asuLevel match; the owning phone is not compared.
         */
        public final boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof SignalInfo)) { return false; }
            SignalInfo other = (SignalInfo) o;
            if (this.level == other.level && this.asuLevel == other.asuLevel) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void init(VireGLEngine engine) {
        try {
            this.context = engine.getContext();
            Object service;
            try {
                // Looks up the class named by decodeClassName and calls getSystemService on the
                // context through it. An InvocationTargetException is unwrapped so the callee's
                // own exception propagates.
                service = Class.forName(decodeClassName()).getMethod("getSystemService", String.class)
                        .invoke(this.context, new Object[]{Context.TELEPHONY_SERVICE});
            } catch (Throwable e) {
                throw e.getCause();
            }
            this.telephonyManager = (TelephonyManager) service;
            ContentResolver resolver;
            try {
                resolver = (ContentResolver) Class.forName(decodeClassName()).getMethod("getContentResolver")
                        .invoke(this.context);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // Airplane mode is read once here; later changes arrive as broadcasts to the receiver
            // that register adds.
            airplaneModeOn = Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            // register needs both telephonyManager and context, so it runs last.
            register();
        } catch (Throwable thrown) {
            // Throws any failure unchanged, checked ones included, without a throws clause.
            throw rethrow(thrown);
        }
    }

    @Override
    public void deinit() {
        // unregister needs the context for its reflective call, so it runs before the context is
        // cleared.
        unregister();
        this.context = null;
    }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    private SignalInfo readSignalInfo() {
        SignalInfo info = new SignalInfo();
        if (this.telephonyManager != null) {
            // getAllCellInfo may return null, in which case the default values are returned.
            List<CellInfo> cellInfoList = this.telephonyManager.getAllCellInfo();
            if (cellInfoList != null) {
                Iterator<CellInfo> iterator = cellInfoList.iterator();
                // Each registered cell overwrites the values, so the last registered cell in the
                // list decides the result; unregistered cells and other cell types are skipped.
                while (iterator.hasNext()) {
                    CellInfo cellInfo = iterator.next();
                    if (cellInfo.isRegistered()) {
                        if (cellInfo instanceof CellInfoGsm) {
                            CellSignalStrengthGsm cellSignal = ((CellInfoGsm)cellInfo).getCellSignalStrength();
                            info.level = cellSignal.getLevel();
                            info.asuLevel = cellSignal.getAsuLevel();
                            // 99 marks an unknown GSM asu and is kept as is; other values are
                            // scaled, for example asu 10 gives floor(31.29) = 31.
                            if (info.asuLevel != 99) {
                                info.asuLevel = (int) Math.floor(info.asuLevel * 3.1290324F);
                            }
                        } else if (cellInfo instanceof CellInfoCdma) {
                            CellSignalStrengthCdma cellSignal = ((CellInfoCdma)cellInfo).getCellSignalStrength();
                            info.level = cellSignal.getLevel();
                            info.asuLevel = cellSignal.getAsuLevel();
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            CellSignalStrengthWcdma cellSignal = ((CellInfoWcdma)cellInfo).getCellSignalStrength();
                            info.level = cellSignal.getLevel();
                            info.asuLevel = cellSignal.getAsuLevel();
                        } else if (cellInfo instanceof CellInfoLte) {
                            CellSignalStrengthLte cellSignal = ((CellInfoLte)cellInfo).getCellSignalStrength();
                            info.level = cellSignal.getLevel();
                            info.asuLevel = cellSignal.getAsuLevel();
                        }
                    }
                }
            }
        }
        return info;
    }

    private JSONObject buildStatusJson() {
        SignalInfo signalInfo = readSignalInfo();
        JSONObject statusJson = new JSONObject();

        try {
            // Defaults to power_off when there is no state yet, and states outside 0 to 3 map
            // there as well.
            int serviceIndex = ServiceState.STATE_POWER_OFF;
            boolean roaming = false;
            if (serviceState != null) {
                serviceIndex = serviceState.getState();
                if (serviceIndex < 0 || serviceIndex >= serviceStateNames.length) {
                    serviceIndex = ServiceState.STATE_POWER_OFF;
                }
                roaming = serviceState.getRoaming();
            }
            statusJson.put("state", serviceStateNames[serviceIndex]);
            statusJson.put("airplane_mode", airplaneModeOn);
            statusJson.put("roaming", roaming);
            statusJson.put("network_level", signalInfo.level);
            statusJson.put("network_level_asu", signalInfo.asuLevel);
            // The stored indexes must lie within their arrays; an index out of range throws
            // ArrayIndexOutOfBoundsException, which the JSONException handler does not catch.
            statusJson.put("network_type", networkTypeNames[networkTypeIndex]);
            statusJson.put("network_class", networkClassNames[networkTypeIndex]);
            statusJson.put("data_activity", dataActivityNames[dataActivityIndex]);
            statusJson.put("data_connection", dataConnectionNames[dataConnectionIndex]);
        } catch (JSONException e) {
            // On a JSONException the trace is printed and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return statusJson;
    }

    public void register() throws Throwable {
        this.phoneStateListener = new PhoneStateMonitor(this);
        // Without a telephony manager, only the airplane mode receiver gets registered.
        if (this.telephonyManager != null) {
            // unregister uses LISTEN_NONE to stop every update.
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_CELL_INFO);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        this.phoneStateReceiver = new PhoneStateReceiver(this);
        try {
            // Registers the receiver through the same reflective context call and unwrapping as
            // init.
            Class.forName(decodeClassName()).getMethod("registerReceiver", BroadcastReceiver.class, IntentFilter.class)
                    .invoke(this.context, this.phoneStateReceiver, filter);
        } catch (Throwable e) {
            throw e.getCause();
        }
    }

    public void unregister() {
        try {
            // The listener is stopped only when both it and the manager exist; the receiver
            // reference is kept after unregistering.
            if (this.phoneStateListener != null && this.telephonyManager != null) {
                this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                this.phoneStateListener = null;
            }
            try {
                Class.forName(decodeClassName()).getMethod("unregisterReceiver", BroadcastReceiver.class)
                        .invoke(this.context, this.phoneStateReceiver);
            } catch (Throwable e) {
                throw e.getCause();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public String getData() {
        // Each call reads the signal live and builds a new snapshot.
        return buildStatusJson().toString();
    }

    public static void setMissedCalls(Context context) {
        try {
            int permission;
            try {
                // Checks the permission through the reflective context call. Without READ_CALL_LOG
                // the method returns before touching the call log and sends no update.
                permission = (Integer) Class.forName(decodeClassName()).getMethod("checkCallingOrSelfPermission", String.class)
                        .invoke(context, "android.permission.READ_CALL_LOG");
            } catch (Throwable e) {
                throw e.getCause();
            }
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Cursor cursor = null;
            int missedCount = 0;
            try {
                ContentResolver resolver;
                try {
                    resolver = (ContentResolver) Class.forName(decodeClassName()).getMethod("getContentResolver")
                            .invoke(context);
                } catch (Throwable e) {
                    throw e.getCause();
                }
                // Reads every call log row, newest first; a null cursor leaves the count at 0.
                cursor = resolver.query(Uri.parse("content://call_log/calls"), null, null, null, "date DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Counts missed calls whose "new" flag is set.
                        if (cursor.getInt(cursor.getColumnIndex("type")) == CallLog.Calls.MISSED_TYPE && cursor.getInt(cursor.getColumnIndex("new")) > 0) {
                            missedCount++;
                        }
                    }
                }
            } catch (Exception e) {
                // If the query fails, the error is logged and the count reached so far is still
                // reported.
                Log.e("Vire PHONE", e.toString());
            } finally {
                if (cursor != null) {
                    // The cursor is closed whether or not the query succeeded.
                    cursor.close();
                }
            }
            // Sent after every granted permission check, even when the count is 0.
            VireEventUtilities.updateMissedData(2, missedCount);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decodes the class name used for the reflective context calls.
    private static String decodeClassName() {
        // Each output byte is the previous output byte minus the next source byte minus 8,
        // wrapping within a byte. Source bytes are read from index 4, and 23 bytes are produced in
        // all.
        int value = 97;
        byte[] source = ENCODED_CLASS_NAME;
        int writeIndex = 0;
        int readIndex = 4;
        byte[] result = new byte[23];
        if (source == null) {
            readIndex++;
            value = 4 + -97 - 8;
        }
        while (true) {
            result[writeIndex] = (byte) value;
            if (writeIndex++ == 22) {
                // The hibyte argument 0 turns each byte into a char whose high byte is zero.
                return new String(result, 0);
            }
            byte next = source[readIndex];
            readIndex++;
            value = value + -next - 8;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    public static int getDataActivityIndex() {
        return dataActivityIndex;
    }

    /**
     * Returns the stored snapshot, which is null until setSignalInfo runs; getSignalInfoOf reads a
     * fresh one instead.
     */
    public static SignalInfo getSignalInfo() {
        return signalInfo;
    }

    public static String[] getDataActivityNames() {
        return dataActivityNames;
    }

    public static int getDataConnectionIndex() {
        return dataConnectionIndex;
    }

    /**
     * Like the other setters, this stores the value without a range check and returns it.
     */
    public static int setDataActivityIndex(int index) {
        return dataActivityIndex = index;
    }

    public static SignalInfo getSignalInfoOf(VirePhone phone) {
        return phone.readSignalInfo();
    }

    public static int setDataConnectionIndex(int index) {
        return dataConnectionIndex = index;
    }

    public static void sendCellularStatus(VirePhone phone) {
        // Builds a fresh snapshot and sends it as a system event on "core.status.cellular".
        VireEventSystem.sendEvent("core.status.cellular", VireEvent.SYSTEM_EVENT, phone.buildStatusJson().toString());
    }

    public static String[] getDataConnectionNames() {
        return dataConnectionNames;
    }

    public static int getNetworkTypeIndex() {
        return networkTypeIndex;
    }

    public static int setNetworkTypeIndex(int index) {
        return networkTypeIndex = index;
    }

    /**
     * Returns the manager's current network type without storing it. A missing manager or a type
     * outside 0 to 15 gives 0, the empty name.
     */
    public static int readNetworkType(VirePhone phone) {
        if (phone.telephonyManager != null) {
            int type = phone.telephonyManager.getNetworkType();
            return (type < 0 || type >= networkTypeNames.length) ? 0 : type;
        }
        return 0;
    }

    public static ServiceState setServiceState(ServiceState state) {
        return serviceState = state;
    }

    public static SignalInfo setSignalInfo(SignalInfo info) {
        return signalInfo = info;
    }

    public static boolean setAirplaneModeOn(boolean mode) {
        return airplaneModeOn = mode;
    }
}
