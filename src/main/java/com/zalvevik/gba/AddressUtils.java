/*
 * Accepts an address only when the whole string is an IPv4 dotted quad or a host name of
 * dot-separated labels, so a trailing port or space makes it invalid.
 */
package com.zalvevik.gba;

import java.util.regex.Pattern;

/**
 * Checks the addresses typed or received for a link connection.
 */
public final class AddressUtils {

    /**
     * Covers 250-255, 200-249, 100-199 and 0-99 without a leading zero, so "7" passes while "07"
     * and "256" fail.
     */
    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private static final Pattern IPV4 = Pattern.compile(
            "(" + OCTET + "\\.){3}" + OCTET);

    /**
     * One label of 1 to 63 characters, with no hyphen at either end.
     */
    private static final String LABEL = "[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?";
    // The last label must start with a letter, so numeric strings that are no dotted quad, such
    // as "1.2.3" or "256.1.1.1", are not taken as host names.
    private static final Pattern HOST_NAME = Pattern.compile(
            "(" + LABEL + "\\.)*[a-zA-Z]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?");

    private AddressUtils() {}

    /**
     * Returns true for an IPv4 dotted quad or a host name. The NFC path passes a URI's host, which
     * is null when the URI has none.
     */
    public static boolean isValidAddress(String address) {
        return address != null
                && (IPV4.matcher(address).matches() || HOST_NAME.matcher(address).matches());
    }

}
