/*
 * Sends one POST with a per-run id, the device's Android ID and an upper-case country code to an
 * address built from decoded fragments around the package name. run gathers the values on the
 * calling thread and passes them to StatTask, which makes the request on a background thread. The
 * response body is never read, and failures are only printed. StatTask reads the hash field, so
 * run assigns it before starting the task.
 */
package com.zalvevik.gba;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class StatLib  {
    public String report_name = "";
    public long hash;
    public Context context;
    String deviceModel;

    public StatLib(Context ctx){
        context = ctx;
    }

    /**
     * The URL is the first decoded fragment, then the package name, then the second fragment. hash
     * is System.nanoTime(), a per-call value that does not come from device data. StatTask
     * receives the URL, the Android ID and the country, in that order.
     */
    public void run(){
        String country = getCountry();
        try {
            report_name = context.getPackageName();
            hash = System.nanoTime();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new StatTask().execute(gul("L3Ryb3Blci9zdGF0cy9kaW9yZG5hL3N0YXRzL21vYy5pcGFveG94Ly86cHR0aA==")+report_name+gul("cGhwLnN0YXRzLg=="), android_id, country);
    }

    /**
     * Follows the same order as AdUtil.getCountry, but upper-cases the code and falls back to
     * "US", e.g. an empty locale country throws in substring and yields "US".
     */
    public String getCountry() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // country of the SIM card first
        String country = tm.getSimCountryIso();
        if (country != null && !country.isEmpty()) {
            country = country.toUpperCase(Locale.US);
        }
        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            // then the country of the current network
            country = tm.getNetworkCountryIso();
            if (country != null && !country.isEmpty()) {
                country = country.toUpperCase(Locale.US);
            }else{
                country = null;
            }
        }else{
            country = null;
        }

        // fall back to the country of the configured locale
        if (country == null) {
            country = context.getResources().getConfiguration().locale.getCountry();
            country = country.toUpperCase(Locale.US);
        }

        try {
            country = (country != null ) ? country.substring(0, 2) : "US";; // two-letter country code
        }catch (Exception e ){ country = "US";}


        return country;
    }


    // decodes Base64 and reverses the resulting text
    public static String gul(String reverseBase64Url){
        // StringBuffer.reverse keeps surrogate pairs together, so characters outside the Basic
        // Multilingual Plane stay intact after reversal.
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

    /**
     * Expects args[0] as the URL, args[1] as the device id and args[2] as the locale, matching the
     * order used in run.
     */
    class StatTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            try {
                URL url;
                HttpURLConnection urlConnection = null;
                url = new URL(args[0]);

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");


                OutputStream os = urlConnection.getOutputStream();
                ContentValues values = new ContentValues();
                values.put("id",hash);
                values.put("device_id",args[1]);
                values.put("locale",args[2]);


                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os));
                // The values are joined into a form-style body as they are; flush pushes them into
                // the connection's stream before getResponseCode sends the request.
                writer.write("id="+hash+"&device_id="+args[1]+"&locale="+args[2]);
                writer.flush();

                // getResponseCode completes the exchange and waits for the status; only 200 is
                // logged, and any other status is ignored.
                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Log.e("test","stats ok");
                }



            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always empty, and onPostExecute only passes it to the superclass.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
