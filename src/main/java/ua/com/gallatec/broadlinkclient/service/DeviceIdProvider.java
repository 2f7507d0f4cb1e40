/*
 * Supplies the phone's device identifier from TelephonyManager, computed on the first getImei call
 * and cached in mImei for later calls.
 */
package ua.com.gallatec.broadlinkclient.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

public class DeviceIdProvider {

    private final Context mContext;
    private String mImei;

    public DeviceIdProvider(Context context) {
        this.mContext = context;
    }

    private boolean hasPhoneStatePermission(Context context) {
        return isPermissionGranted("android.permission.READ_PHONE_STATE", context);
    }

    private boolean isPermissionGranted(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public String getImei() {
        // The lookup runs only while nothing is cached. A null from getDeviceId leaves mImei null,
        // so the next call tries again.
        if (mImei == null) {
            if (hasPhoneStatePermission(mContext)) {
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                mImei = telephonyManager.getDeviceId();
            } else {
                // This placeholder is cached, so a permission granted later does not change what
                // this instance returns.
                mImei = "unknownImei";
            }
        }
        return mImei;
    }

}
