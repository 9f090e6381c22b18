/*
 * PhoneStateListener that ConnectionManager registers for signal-strength changes. On each
 * callback it reads the telephony network type, takes the matching reading from SignalStrength,
 * and writes the raw value into the manager's signalDbm and a 0–3 bucket into signalLevel.
 * getSignalLevel returns that bucket when the active network is cellular. The fields are plain
 * writes made on the callback thread.
 */
package com.pelvono.wivi.connection;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

class SignalStrengthListener extends PhoneStateListener {
    final ConnectionManager connection;

    SignalStrengthListener(ConnectionManager connection) {
        this.connection = connection;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        String msg;
        switch (connection.telephonyManager.getNetworkType()) {
            // CDMA and 1xRTT use CDMA dBm. Above -77 gives 3, above -86 gives 2, above -92 gives
            // 1, and anything else gives 0, so -80 becomes 2 and -95 becomes 0.
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                connection.signalDbm = signalStrength.getCdmaDbm();
                if (connection.signalDbm > -77) {
                    connection.signalLevel = (byte)3;
                } else if (connection.signalDbm > -86) {
                    connection.signalLevel = (byte)2;
                } else if (connection.signalDbm > -92) {
                    connection.signalLevel = (byte)1;
                } else {
                    connection.signalLevel = (byte)0;
                }
                msg = "CDMA dBm = " + connection.signalDbm;
                Log.d("Connection", msg);
                return;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                // EVDO types use the EVDO dBm with the same thresholds as CDMA.
                connection.signalDbm = signalStrength.getEvdoDbm();
                if (connection.signalDbm > -77) {
                    connection.signalLevel = (byte)3;
                } else if (connection.signalDbm > -86) {
                    connection.signalLevel = (byte)2;
                } else if (connection.signalDbm > -92) {
                    connection.signalLevel = (byte)1;
                } else {
                    connection.signalLevel = (byte)0;
                }
                msg = "EVDO dBm = " + connection.signalDbm;
                Log.d("Connection", msg);
                return;

            default:
                // Every other type stores the GSM reading (0–31, with 99 meaning unknown) in
                // signalDbm. Above 13 gives 3, above 9 gives 2, above 5 gives 1, and anything else
                // gives 0, so 12 becomes 2 and 99 becomes 0.
                connection.signalDbm = signalStrength.getGsmSignalStrength();
                if (connection.signalDbm != 99) {
                    int level = connection.signalDbm;
                    if (level > 13) {
                        connection.signalLevel = (byte)3;
                    } else if (level > 9) {
                        connection.signalLevel = (byte)2;
                    } else if (level > 5) {
                        connection.signalLevel = (byte)1;
                    } else {
                        connection.signalLevel = (byte)0;
                    }
                } else {
                    connection.signalLevel = (byte)0;
                }
                // level in range of 0 - 31
                if (connection.signalLevel == 0) {
                    msg = "GSM Signal = unavailable";
                } else {
                    msg = "GSM Signal = (" + connection.signalDbm + "/31)";
                }
                Log.d("Connection", msg);
                return;
        }
    }
}
