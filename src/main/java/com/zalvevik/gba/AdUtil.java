/*
 * Static helpers that resolve a two-letter lower-case country code and map it to the ordered
 * network lists that AdController walks, plus a decoder that turns Base64 input into reversed
 * UTF-8 text.
 */
package com.zalvevik.gba;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AdUtil {

    public static final String STARTAPP="STARTAPP";
    public static final String ADCOLONY="ADCOLONY";

    /**
     * Tries the SIM country, then the network country (skipped on CDMA phones), then the locale.
     * substring(0, 2) throws on strings shorter than two characters, such as an empty locale
     * country, and that case yields "us".
     */
    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // country of the SIM card first
        String country = tm.getSimCountryIso();
        if (country != null && !country.isEmpty()) {
            country = country.toLowerCase(Locale.US);
        }
        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            // then the country of the current network
            country = tm.getNetworkCountryIso();
            if (country != null && !country.isEmpty()) {
                country = country.toLowerCase(Locale.US);
            }else{
                country = null;
            }
        }else{
            country = null;
        }

        // fall back to the country of the configured locale
        if (country == null) {
            country = context.getResources().getConfiguration().locale.getCountry();
            country = country.toLowerCase(Locale.US);
        }

        try {
            country = (country != null ) ? country.substring(0, 2) : "us";; // two-letter country code
        }catch (Exception e ){ country = "us";}


        return country;
    }

    public static List<String> chooseAdNetworkByCountry(String country){
        // String.matches must match the whole string, so "sa" matches but "sau" does not. Listed
        // countries get STARTAPP first, all others get ADCOLONY first, and Arrays.asList returns a
        // fixed-size list.
        if(country.matches("sa|ae|om|ci|kw|qa|cg|za|bh|ht|sl|az")) return Arrays.asList(new String[]{STARTAPP, ADCOLONY});
        return Arrays.asList(new String[]{ADCOLONY, STARTAPP});
    }

    public static List<String> chooseBannersAdNetworkByCountry(String country){
        if(country.matches("qa|ae|al|za|az")) return Arrays.asList(new String[]{STARTAPP, ADCOLONY}); // START
        return Arrays.asList(new String[]{ADCOLONY, STARTAPP}); // ADCOLONY
    }


    /**
     * Decodes the Base64 input to bytes, reads them as UTF-8 and reverses the characters, so
     * decoded text "cba" is returned as "abc".
     */
    public static String getApiUrl(String reverseBase64Url){
        byte[] data = Base64.decode(reverseBase64Url, Base64.DEFAULT);
        String text = "";
        try {
            text = new String(data, "UTF-8");
            StringBuffer sb = new StringBuffer(text);
            sb.reverse();
            text = sb.toString();
            return text;
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

}
