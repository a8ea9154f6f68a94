package com.norlarel.belreren.util;

/**
 * Address helpers for the MMS APN settings.
 */
public class NetworkUtils {

    /**
     * Strips the leading zeros of each octet of a dotted IPv4 address ("010.000.000.001" gives
     * "10.0.0.1"). Null gives null; anything that is not four decimal octets comes back unchanged.
     */
    public static String trimV4AddrZeros(String addr) {
        if (addr == null) {
            return null;
        }
        String[] octets = addr.split("\\.", -1);
        if (octets.length != 4) {
            return addr;
        }
        StringBuilder builder = new StringBuilder(16);
        for (int i = 0; i < 4; i++) {
            if (octets[i].length() == 0 || octets[i].length() > 3 || !android.text.TextUtils.isDigitsOnly(octets[i])) {
                return addr;
            }
            if (i > 0) {
                builder.append('.');
            }
            builder.append(Integer.parseInt(octets[i]));
        }
        return builder.toString();
    }
}
