package com.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

// Resolves the active network into a transport or cellular generation label,
// or an empty string when it cannot be determined.
public final class NetworkTypeDetector {

    public static final NetworkTypeDetector instance = new NetworkTypeDetector();

    public static final String wifi = StringDecoder.decode(
        new byte[]{}, new byte[]{});
    public static final String ethernet = StringDecoder.decoder.decode(
        new byte[]{}, new byte[]{10});
    public static final String gen2 = StringDecoder.decoder.decode(
        new byte[]{60, 81}, new byte[]{10});
    public static final String gen3 = StringDecoder.decoder.decode(
        new byte[]{61, 81}, new byte[]{10});
    public static final String gen4 = StringDecoder.decoder.decode(
        new byte[]{62, 81}, new byte[]{10});
    public static final String gen5 = StringDecoder.decoder.decode(
        new byte[]{63, 81}, new byte[]{10});

    public final String getNetworkType(Context context) {
        String perm = StringDecoder.decoder.decode(new byte[]{}, new byte[]{10});
        if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) return "";

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
            StringDecoder.decoder.decode(new byte[]{}, new byte[]{}));
        if (manager == null) return "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return resolveNetworkType(context, manager);
        }
        return getActiveNetworkType(manager);
    }

    public final String resolveNetworkType(Context context, ConnectivityManager manager) {
        Network network = manager.getActiveNetwork();
        if (network == null) return "";

        NetworkCapabilities caps = manager.getNetworkCapabilities(network);
        if (caps == null) return "";

        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return wifi;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return ethernet;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(
                StringDecoder.decode(new byte[]{}, new byte[]{}));
            switch (tm.getDataNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return gen2;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return gen3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: // LTE carrier aggregation, hidden constant
                    return gen4;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return gen5;
                default:
                    return "";
            }
        }
        return "";
    }

    @SuppressWarnings(value = "deprecation")
    public final String getActiveNetworkType(ConnectivityManager manager) {
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null) return "";
        if (!networkInfo.isConnected()) return "";

        String result = "";
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                result = wifi;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                result = ethernet;
                break;
            default:
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        result = gen2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        result = gen3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19: // LTE carrier aggregation, hidden constant
                        result = gen4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        result = gen5;
                        break;
                }
                break;
        }
        return result;
    }
}
