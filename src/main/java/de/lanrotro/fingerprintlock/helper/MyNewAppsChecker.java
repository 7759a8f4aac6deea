/*
 * Fetches a JSON list of apps over HTTP in the background and, on the UI thread, offers at most
 * one of them in a yes/no dialog. doRequest clears the error flag and starts CheckNewAppsByJSON;
 * doInBackground downloads the text, and onPostExecute parses it and compares each entry's time
 * with the last time stored in shared preferences. The error flag and the fields describing the
 * chosen app are shared between these steps and the dialog's click handlers.
 */
package de.lanrotro.fingerprintlock.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import de.lanrotro.fingerprintlock.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNewAppsChecker {
    private static final String APP_TAG = "de.lanrotro.fingerprint";

    // Settings
    private Activity activity = null;
    /**
     * Seconds since the epoch, taken once when the class is loaded and never refreshed, so entries
     * dated after that moment are not offered in this process.
     */
    private static Integer timeNow = (int)(System.currentTimeMillis() / 1000);

    public MyNewAppsChecker(Activity activity) {
        Log.d(APP_TAG, "init");
        this.activity = activity;
    }

    public void doRequest(String jsonURL) {
        Log.d(APP_TAG, "doRequest");

        // Cleared before each request so an earlier failure does not suppress this one's result.
        hasError = false;

        // check former added apps id's for new apps
        CheckNewAppsByJSON jsonNewAppsTask = new CheckNewAppsByJSON();
        jsonNewAppsTask.execute(jsonURL);
    }

    private boolean hasError = false;
    private Integer newAppTime;
    private String newAppName, newAppPackage, newAppUrl;
    /**
     * Expects a body like {"apps":[{"time":…,"package":…,"name":…,"url":…}]} with time in seconds;
     * name and url are read only for the entry that is shown.
     */
    public class CheckNewAppsByJSON extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... url) {
            String response = null;
            URL url_HTTPRequest = null;
            try {
                url_HTTPRequest = new URL(url[0]);

                // Any failure sets hasError and leaves the response null, which makes
                // onPostExecute skip parsing.
                response = transfer(url_HTTPRequest);
            } catch (MalformedURLException e) {
                Log.e(APP_TAG, "JSON: url-problem");
                hasError = true;
            } catch (Exception e) {
                Log.e(APP_TAG, "JSON: transfer-problem");
                hasError = true;
            }

            return response;
        }

        public String transfer(URL url_HTTPRequest) throws IOException {
            HttpURLConnection urlConnection = (HttpURLConnection) url_HTTPRequest.openConnection();
            InputStream inputStream = urlConnection.getInputStream();
            try {
                BufferedReader bin = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String curLine = bin.readLine();
                StringBuffer sb = new StringBuffer();

                while (curLine != null) {
                    // Each line, including the last, is followed by CRLF; JSON parsing ignores
                    // this whitespace.
                    sb.append(curLine).append("\r\n"); // new line add

                    curLine = bin.readLine();
                }

                return sb.toString();
            } finally {
                // Runs whether reading succeeds or throws, closing the stream and releasing the
                // connection.
                inputStream.close();
                urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String jsonResult) {
            if(!hasError) {
                Log.d(APP_TAG, "got (json)Result");

                try {
                    JSONObject jsonRoot = new JSONObject(jsonResult);
                    JSONArray jsonApps = jsonRoot.getJSONArray("apps");

                    Boolean looping = true;
                    // Once an entry is shown, looping is false and the remaining entries are
                    // skipped, so one request offers at most one app.
                    for (int i = 0; i < jsonApps.length(); i++) {
                        if(!looping) {
                        } else {
                            SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                            int prefsLastNewMsg = prefs.getInt("appLastNewMsg", 0);

                            JSONObject jsonApp = jsonApps.getJSONObject(i);

                            newAppTime = jsonApp.getInt("time");
                            newAppPackage = jsonApp.getString("package");
                            // An entry qualifies when its time is newer than the stored one and
                            // not later than timeNow, and its package neither starts nor ends with
                            // APP_TAG in any letter case. Example: stored 100, timeNow 500, times
                            // 50, 300, 400: 50 is skipped, 300 is shown and stored, and 400 waits
                            // for a later request, where 400 > 300 lets it through.
                            if(newAppTime > prefsLastNewMsg && newAppTime <= timeNow && !newAppPackage.toLowerCase().startsWith(APP_TAG.toLowerCase()) && !newAppPackage.toLowerCase().endsWith(APP_TAG.toLowerCase())) {
                                SharedPreferences.Editor prefEditor = prefs.edit();
                                prefEditor.putInt("appLastNewMsg", newAppTime);
                                // Storing the time before the dialog appears means this entry is
                                // not offered again, even if the user answers no.
                                prefEditor.apply();
                                newAppName = jsonApp.getString("name");
                                newAppUrl = jsonApp.getString("url");
                                Log.d(APP_TAG, "package: " + newAppPackage);

                                AlertDialog.Builder dlgExit = new AlertDialog.Builder(activity);

                                dlgExit.setIcon(android.R.drawable.ic_dialog_alert);
                                dlgExit.setTitle(newAppName);
                                dlgExit.setMessage(
                                        activity.getResources().getString(R.string.dialog_newappdownload_question, "name")
                                                .replace("[NAME]", newAppName)
                                );

                                dlgExit.setPositiveButton(activity.getResources().getString(R.string.dialog_button_yes, "name"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Read at click time from the fields, which still hold the
                                        // shown entry because the loop stops after it. A url
                                        // shorter than 5 characters falls back to a market details
                                        // URI built from the package.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newAppUrl.length() >= 5 ? newAppUrl : "market://details?id=" + newAppPackage));
                                        activity.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                                dlgExit.setNegativeButton(activity.getResources().getString(R.string.dialog_button_no, "name"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = dlgExit.create();
                                dialog.show();

                                looping = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing key or malformed body ends the scan; entries after the failing one
                    // are not examined.
                    Log.e(APP_TAG, "Error parsing JSON-data " + e.toString());
                    hasError = true;
                }
            }
        }
    }

}
