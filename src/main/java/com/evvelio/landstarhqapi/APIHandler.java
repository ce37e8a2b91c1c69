/*
 * Wraps each backend call the mobile app makes in one blocking method. Each method builds a JSON
 * request, posts it with Apache HttpClient and reduces the reply to a single JSONObject for the
 * caller. Three base URLs, all derived from the evvelio.server system property, route calls to the
 * mobile-support, lookup and status-update services. Each network method relaxes StrictMode on the
 * calling thread, creates a fresh client, posts UTF-8 JSON, then reads the status code and body;
 * most then return the body, pass its messages object to GenerateErrorMessage, or build a fallback
 * object with messageType and Message keys. The last response and raw body sit in instance fields
 * that every call overwrites, and refreshCache also reads and writes a private SharedPreferences
 * store opened by the constructor.
 */
package com.evvelio.landstarhqapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evvelio.landstarconnect.R;
import com.evvelio.services.NetworkService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request state lives in instance fields rather than locals, apart from the static out writer.
 * Callers should read results from the returned JSONObject, not from those fields, because the
 * next call on the same instance replaces them. The constructor's context is needed for
 * preferences, string resources and analytics.
 */
public class APIHandler {

    /**
     * The base URLs are read from the evvelio.server system property when each instance is
     * created, falling back to the built-in host, so changing the property later affects only
     * APIHandler objects created afterwards. The register, terms, login, logout, application
     * status and freight bill assignment calls append their paths to this mobile-support base.
     */
    public String MOBILE_SERVICES_URL = System.getProperty("evvelio.server", "https://services.example") + "/svc/mobilesupport/api";
    /**
     * Only refreshCache posts to this lookup base, appending /refreshCache.
     */
    public String LOOKUP_SERVICE_URL = System.getProperty("evvelio.server", "https://services.example") + "/svc/ui/lookup";

    /**
     * The freight bill, status update, lock, location, rate confirmation and trip advance calls
     * all post to paths under this base.
     */
    public String STATUS_UPDATE_URL = System.getProperty("evvelio.server", "https://services.example") + "/svc/stsupd/rpc";
    HttpPut httpput;
    /**
     * Holds the response of the most recent call. Each network method resets it to null and then
     * reassigns it, so two calls running at the same time on one instance overwrite each other's
     * value here.
     */
    HttpResponse response;
    /**
     * Each network method replaces this with a new DefaultHttpClient before posting, so this
     * initial instance is only the value before the first call. Only refreshCache shuts down its
     * client's connection manager afterwards.
     */
    HttpClient httpclient = new DefaultHttpClient();
    ArrayList<NameValuePair> postParameters;
    public static BufferedWriter out;
    private Context context;
    /**
     * Raw body text of the most recent response, shared by all network methods. refreshCache
     * stores it as the cached list, and the Response log lines print it.
     */
    private String entityShipment;
    /**
     * Name of the private preferences file. The RC-prefixed list entries and their version entries
     * that refreshCache writes and reads live in this file.
     */
    String pref_data = "LANDSTARHQ_PREFERENCES";
    SharedPreferences mPreferences;

    /**
     * The context is kept for Firebase Analytics, string resources and preferences, so it must
     * stay usable for as long as this object makes calls. Opening the preferences here is what
     * lets refreshCache use mPreferences without a null check.
     */
    public APIHandler(Context c) {
        context = c;
        mPreferences = context.getSharedPreferences(pref_data, context.MODE_PRIVATE);

    }

    /**
     * Delegates to a new NetworkService on every call. The check uses the context argument, not
     * the context field set by the constructor.
     */
    public boolean isNetworkConnected(Context context) {
        NetworkService mNetworkService = new NetworkService();
        return mNetworkService.isNetworkConnected(context);
    }


    /**
     * Points at a Fleet Base folder under the external storage root. Building the File object does
     * not create the folder on disk.
     */
    public File log_path = new File(Environment.getExternalStorageDirectory() + "/Fleet Base");

    /**
     * Inserts punctuation by cutting from the end of the string three times, so the last ten
     * characters become area code, exchange and line. For 5551234567: cutting 4 gives 555123-4567,
     * cutting 8 gives 555) 123-4567, and cutting 13 gives (555) 123-4567. An 11-digit 15551234567
     * becomes 1(555) 123-4567. The empty string returns an empty span, but any other input shorter
     * than ten characters makes a substring index negative, and the exception reaches the caller.
     */
    public SpannableString formatPhoneNumber(String pNumber) {
        if (pNumber.equals("")) {
            return SpannableString.valueOf("");
        }
        String first = pNumber.substring(0, pNumber.length() - 4);
        String second = pNumber.substring(pNumber.length() - 4, pNumber.length());
        pNumber = first + "-" + second;

        // Each cut counts the punctuation already inserted. After the dash, the line number plus
        // dash is 8 characters, so 8 from the end falls just before the exchange.
        first = pNumber.substring(0, pNumber.length() - 8);
        second = pNumber.substring(pNumber.length() - 8, pNumber.length());
        pNumber = first + ") " + second;

        // After the closing parenthesis and space, exchange, line and punctuation take 10
        // characters, so 13 from the end falls just before a three-digit area code. Anything
        // earlier, such as a country digit, stays in front of the opening parenthesis.
        first = pNumber.substring(0, pNumber.length() - 13);
        second = pNumber.substring(pNumber.length() - 13, pNumber.length());
        pNumber = first + "(" + second;

        SpannableString spanString = new SpannableString(pNumber);
        // The span runs from index 0 to the full length, so every character of the formatted
        // number, punctuation included, is underlined.
        spanString.setSpan(new UnderlineSpan(), 0, pNumber.length(), 0);
        return spanString;
    }

    /**
     * Applies the same three cuts as formatPhoneNumber but returns a plain String and has no
     * empty-string shortcut. A failing cut is caught, so the caller gets whatever was built before
     * it. For 555123456 (nine digits), the first cut gives 55512-3456 and the second gives 55)
     * 512-3456; the third cut at index -1 throws, so 55) 512-3456 is returned. Input shorter than
     * four characters, including the empty string, comes back unchanged.
     */
    public String formatPhoneNumberWithoutUndeline(String pNumber) {
        try {
            String first = pNumber.substring(0, pNumber.length() - 4);
            String second = pNumber.substring(pNumber.length() - 4, pNumber.length());
            pNumber = first + "-" + second;

            first = pNumber.substring(0, pNumber.length() - 8);
            second = pNumber.substring(pNumber.length() - 8, pNumber.length());
            pNumber = first + ") " + second;

            first = pNumber.substring(0, pNumber.length() - 13);
            second = pNumber.substring(pNumber.length() - 13, pNumber.length());
            pNumber = first + "(" + second;

        }
        catch(Exception e){
            e.printStackTrace();
        }
        return pNumber;
    }

    /**
     * Removes parentheses, dashes and spaces, undoing both formatters: (555) 123-4567 becomes
     * 5551234567. Any other character, such as a dot or a leading plus sign, is kept.
     */
    public String unformatPhoneNumber(String pNumber) {
        pNumber = pNumber.replace("(", "");
        pNumber = pNumber.replace(")", "");
        pNumber = pNumber.replace("-", "");
        pNumber = pNumber.replace(" ", "");

        return pNumber;
    }

    /**
     * Registers this device and optionally links a user ID and a motor carrier number, all in one
     * post to /register. Every request carries the device fields, a nested supportData object with
     * make, model and carrier, both remove flags, and a literal true for globalAcceptStatus, so
     * the globalAcceptStatus argument itself is never sent. Credentials and carrier fields are
     * added conditionally below. The reply is reduced to the whole body, a GenerateErrorMessage
     * result, or a fallback object.
     */
    public JSONObject PhoneRegistration(String osType, String osVersion, String phoneNumber, String deviceID, String devicePushToken,
                                        String globalAcceptStatus, String carrier, String make, String model, String lsolPassword,
                                        String lsolRemove, String lsolUserID, String lsolUserIDSaved, String lsolStatus, String motorCarrierNumberSaved,
                                        String motorCarrierRemove, String motorCarrierNumber, String carrierSignature) throws JSONException, UnsupportedEncodingException {
        // permitAll lifts every StrictMode thread check, including the one against network access
        // on the main thread. The policy stays on the calling thread after this method returns and
        // affects later work on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String mobURL = MOBILE_SERVICES_URL + "/register";
        Log.d("URL", mobURL);
        // A new client for every call means no connection or cookie state carries over from the
        // previous request made by this object.
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();
        JSONObject jObject2 = new JSONObject();
        jObject2.put("make", make);
        jObject2.put("model", model);
        jObject2.put("carrier", carrier);
        jObject.put("osType", osType);
        jObject.put("osVersion", osVersion);
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("devicePushToken", devicePushToken);
        jObject.put("globalAcceptStatus", true);
        jObject.put("supportData", jObject2);
        // The client version sent is this fixed literal, not read from the installed package, so
        // it changes only when this literal is edited.
        jObject.put("clientAppVersion", "3.2.3");
        jObject.put("motorCarrierRemove", motorCarrierRemove);
        jObject.put("lsolRemove", lsolRemove);

        //if not removed
        if (lsolRemove.equals("false")) {
            // The remove flag is compared with the exact string false, so any other value,
            // including FALSE or an empty string, skips the credentials entirely. With lsolStatus
            // 0, the user ID and password are always sent, even when either is empty.
            if (lsolStatus.equals("0")) {
                jObject.put("lsolPassword", lsolPassword);
                jObject.put("lsolUserID", lsolUserID);
            } else {
                //User ID changed
                if (!lsolUserID.equals("") && !lsolUserID.equals(lsolUserIDSaved)) {
                    jObject.put("lsolPassword", lsolPassword);
                    jObject.put("lsolUserID", lsolUserID);
                } else if (lsolUserID.equals(lsolUserIDSaved)) {
                    //Same user with a password entered
                    if (!lsolPassword.equals("")) {
                        jObject.put("lsolPassword", lsolPassword);
                        jObject.put("lsolUserID", lsolUserID);
                    }

                }
            }
        }

        // Carrier data is sent unless the remove flag is exactly true. The number is then sent
        // even when empty, but the signature is sent only when non-empty.
        if (!motorCarrierRemove.equals("true")) {
            jObject.put("motorCarrierNumber", motorCarrierNumber);
            if (!carrierSignature.equals("")) {
                jObject.put("carrierSignature", carrierSignature);
            }
        }
        // Log the request without the password and the signature
        JSONObject jLogObject = new JSONObject(jObject.toString());
        jLogObject.remove("lsolPassword");
        jLogObject.remove("carrierSignature");
        Log.i("JSON OBJECTS", "" + jLogObject);
        // The UTF-8 StringEntity constructor is the source of the UnsupportedEncodingException
        // declared on this and the other request methods.
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        JSONObject messagesOrginial;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            // The body is parsed before the status code is looked at, so every reply must be JSON
            // with a messages field holding an object or its string form, plus hasMessages inside
            // it. A body that fails any of these throws, and the call ends in the generic Error
            // branch below, even for status 200.
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            // A non-200 reply with hasMessages goes through GenerateErrorMessage. Without
            // messages, a fixed Error object replaces the body, so the server's content is
            // dropped.
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                    //Test for the Version Status

                    Boolean versionStatus = false;
                    try {

                        // A versionStatus of M in the converted messages replaces the Message text
                        // with the update prompt. The string value is then overwritten with
                        // boolean true, so on return the key holds a boolean. If this lookup
                        // throws, the exception is only printed and the converted object is
                        // returned as it was.
                        if (messagesOrginial.has("versionStatus") && messagesOrginial.getString("versionStatus").equals("M")) {
                            versionStatus = true;
                            messagesOrginial.put("Message", "The version of the Fleet Link you are \n using is obsolete.  Select OK to be \n directed to the Play Store to update \n the application.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (versionStatus == true) {
                        messagesOrginial.put("versionStatus", versionStatus);
                    }

                    Log.e("versionStatus", String.valueOf(messagesOrginial));
                }
                else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("Message", "An error occured while processing your request.");
                }
            } else {
                // On success, a login analytics event records only whether a user ID and a motor
                // carrier number were supplied, as the strings true or false, never their values.
                Bundle bund = new Bundle();
                bund.putString("linked_user_id", lsolUserID.length() == 0 ? "false" : "true");
                bund.putString("linked_mc_number", motorCarrierNumber.length() == 0 ? "false" : "true");
                FirebaseAnalytics.getInstance(context).logEvent("login", bund);

                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);
                } else {
                    // Without messages, the whole parsed body is returned, not just its messages
                    // object, so the caller sees every field the server sent.
                    messagesOrginial = jObjFresult;
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            messagesOrginial.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));

            Log.d("Error", "Message: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());

        }

        return messagesOrginial;
    }

    /**
     * Records acceptance of a terms version for this device, with the caller's event timestamp.
     * Unlike PhoneRegistration, it has a single catch, so a refused connection yields the generic
     * Error object rather than the localised connection message. The full request is logged
     * unchanged.
     */
    public JSONObject AcceptTerms(String phoneNumber,
                                  String deviceID,
                                  String termsVersion,
                                  String eventTimestamp) throws JSONException, UnsupportedEncodingException {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String mobURL = MOBILE_SERVICES_URL + "/acceptTerms";
        Log.d("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("termsVersion", termsVersion);
        jObject.put("eventTimestamp", eventTimestamp);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        JSONObject messagesOrginial;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                } else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("Message", "An error occured while processing your request.");
                }
            } else {


                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);
                } else {
                    messagesOrginial = jObjFresult;
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (Exception ex) {

            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());

        }

        return messagesOrginial;
    }

    /**
     * Posts the phone number and device ID to /login. On status 200, the whole body is returned
     * even when hasMessages is true, unlike most methods here. The messages field must still be
     * present and parseable, because it is read before the status code is checked.
     */
    public JSONObject Login(String phoneNumber, String deviceID) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String mobURL = MOBILE_SERVICES_URL + "/login";
        Log.d("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        JSONObject messagesOrginial;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                } else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("Message", "An error occured while processing your request.");
                    messagesOrginial.put("messageType", "Error");

                }
            } else {
                messagesOrginial = jObjFresult;
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            messagesOrginial.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {

            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());

        }

        return messagesOrginial;
    }

    /**
     * Posts the logout, sending the timestamp under returnTime. The messages field is read only
     * for non-200 replies, so a 200 body without messages is still returned whole, while a non-200
     * body without it ends in the generic error.
     */
    public JSONObject Logout(String phoneNumber, String deviceID, String timestamp) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String mobURL = MOBILE_SERVICES_URL + "/logout";
        Log.d("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("returnTime", timestamp);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        JSONObject messagesOrginial;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);
            if (stateCode != 200) {
                messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
                boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                } else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("Message", "An error occured while processing your request.");
                }
            } else {
                messagesOrginial = jObjFresult;
            }

            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            messagesOrginial.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());

        }

        return messagesOrginial;
    }

    /**
     * Fetches a lookup list of the given type, sending the version the caller holds so the server
     * can answer 304 when nothing has changed. Fresh lists are saved with their version in
     * preferences, and 304 replies are answered from those saved copies. The result is null for
     * statuses other than 200, 304 and 404. On a caught failure other than a refused connection,
     * it is whatever jObjFresult held when the exception was thrown, which is null if the body was
     * never parsed.
     */
    public JSONObject refreshCache(String cacheType, String version) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String mobURL = LOOKUP_SERVICE_URL + "/refreshCache";
        Log.d("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();


        jObject.put("cacheType", cacheType);
        jObject.put("version", version);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);
        JSONObject jObjFresult = null;
        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("refreshCache", "Status Code " + stateCode);


            // Only a 200 reply's entity is read. In the 304, 404 and other branches,
            // entityShipment is not updated and still holds an earlier call's body, which the
            // Response log line then prints.
            if (stateCode == 200) {
                HttpEntity entity = response.getEntity();
                entityShipment = EntityUtils.toString(entity);

                jObjFresult = new JSONObject(entityShipment);

                JSONObject messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
                boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jObjFresult = gMessage.generateObject(messagesOrginial);

                } else {
                    // Cache the fresh list and its version
                    SharedPreferences.Editor prefsEditor = mPreferences.edit();
                    // The four type names match case-insensitively, and each maps to an
                    // RC-prefixed key plus a matching Version key. The version comes from the
                    // body's version field; if that field is missing, getString throws before
                    // commit, so nothing is saved. An unknown type saves nothing but still returns
                    // the parsed body.
                    if (cacheType.equalsIgnoreCase("LateReasons")) {

                        prefsEditor.putString("RCLateReasons", entityShipment.toString());
                        prefsEditor.putString("RCLateReasonsVersion", jObjFresult.getString("version"));


                    } else if (cacheType.equalsIgnoreCase("DeclineReasons")) {
                        prefsEditor.putString("RCDeclineReasons", entityShipment.toString());
                        prefsEditor.putString("RCDeclineReasonsVersion", jObjFresult.getString("version"));

                    } else if (cacheType.equalsIgnoreCase("DocumentTypes")) {
                        prefsEditor.putString("RCDocumentTypes", entityShipment.toString());
                        prefsEditor.putString("RCDocumentTypesVersion", jObjFresult.getString("version"));

                    } else if (cacheType.equalsIgnoreCase("CustRefTypes")) {
                        prefsEditor.putString("RCCustRefTypes", entityShipment.toString());
                        prefsEditor.putString("RCCustRefTypesVersion", jObjFresult.getString("version"));

                    }

                    // commit writes synchronously, so the cached entries are stored before this
                    // method returns the list. A later 304 for the same type can then be served
                    // from them.
                    prefsEditor.commit();
                }

            } else if (stateCode == 304) {
                // Not modified: use the cached list
                if (cacheType.equalsIgnoreCase("LateReasons")) {
                    // When nothing is cached under the key, the default string cannot be parsed as
                    // JSON. The resulting JSONException is caught below, and null is returned. An
                    // unknown type also leaves the result null.
                    jObjFresult = new JSONObject(mPreferences.getString("RCLateReasons", ""));
                } else if (cacheType.equalsIgnoreCase("DeclineReasons")) {
                    jObjFresult = new JSONObject(mPreferences.getString("RCDeclineReasons", ""));

                } else if (cacheType.equalsIgnoreCase("DocumentTypes")) {
                    jObjFresult = new JSONObject(mPreferences.getString("RCDocumentTypes", ""));

                } else if (cacheType.equalsIgnoreCase("CustRefTypes")) {
                    jObjFresult = new JSONObject(mPreferences.getString("RCCustRefTypes", ""));
                }

            } else if (stateCode == 404) {
                // A 404 is reported as an Error object with the fixed Unknown list text instead of
                // null, so callers can tell it apart from other status codes.
                jObjFresult = new JSONObject();

                jObjFresult.put("messageType", "Error");
                jObjFresult.put("Message", "Unknown list");
                Log.i("refreshCacheE", "Status Code " + stateCode);


            } else {
                Log.i("refreshCache", "Status Code " + stateCode);
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            jObjFresult = new JSONObject();
            jObjFresult.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            jObjFresult.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            Log.d("ApiHandler - refreshCache", ex.getMessage());

        } finally {
            // finally runs on every path, including after caught exceptions, so the connection
            // manager of this call's client is released whether the request succeeded or not.
            httpclient.getConnectionManager().shutdown();
        }

        return jObjFresult;
    }

    /**
     * Asks for the freight bills this phone and device are authorised for, sending the fixed
     * originator value used by all status-update requests. On 200 without messages, the parsed
     * body is returned as it is. On 200 with messages, it is replaced by the GenerateErrorMessage
     * result, so the caller gets that message object rather than the list.
     */
    public JSONObject getFrieghtBillList(String phoneNumber, String deviceID) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject jOut;

        String mobURL = STATUS_UPDATE_URL + "/getAuthorizedFreightBillInfo";
        Log.d("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);

            jOut = new JSONObject(entityShipment);

            JSONObject messagesOrginial = new JSONObject(jOut.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messagesOrginial);

                } else {
                    jOut = new JSONObject();
                    jOut.put("messageType", "Error");
                    jOut.put("Message", "An error occured while processing your request.");
                }
            } else {

                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messagesOrginial);
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            jOut = new JSONObject();
            jOut.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            jOut.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            jOut = new JSONObject();
            jOut.put("messageType", "Error");
            jOut.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());

        }

        return jOut;
    }

    /**
     * Fetches the detail of one freight bill. The 200 branch parses the body a second time into a
     * new object with the same content as jObjFresult. The generic failure object here also
     * carries severity 30, which the connection-error object does not.
     */
    public JSONObject getFreightBillDetailGPS(String phoneNumber, String deviceID, String freightBillNumber) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject jOut = null;
        String mobURL = STATUS_UPDATE_URL + "/getFreightBillDetailGPS";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("freightBillNumber", freightBillNumber);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);
            JSONObject messagesOrginial;
            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messagesOrginial);

                } else {
                    jOut = new JSONObject();
                    jOut.put("messageType", "Error");
                    jOut.put("Message", "An error occured while processing your request.");
                }
            } else {
                jOut = new JSONObject(entityShipment);
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messagesOrginial);
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            jOut = new JSONObject();
            jOut.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            jOut.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            jOut = new JSONObject();
            jOut.put("messageType", "Error");
            jOut.put("Message", "An error occured while processing your request.");
            jOut.put("severity", "30");
            Log.d("Error", "!Message: " + ex.getMessage());


        }

        return jOut;
    }

    /**
     * Sends an accept or decline decision for a freight bill. All eight fields are put
     * unconditionally, so an empty reason code or comment is sent as an empty string. With a
     * single catch, a refused connection yields the generic Error object.
     */
    public JSONObject submitFreightBillAcceptDeclined(String phoneNumber,
                                                      String deviceID, String freightBillNumber, String eventTimestamp, String actionFlag, String declineReasonCode, String comment) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject messagesOrginial;
        String mobURL = STATUS_UPDATE_URL + "/submitFreightBillAcceptDecline";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("freightBillNumber", freightBillNumber);
        jObject.put("eventTimestamp", eventTimestamp);
        jObject.put("actionFlag", actionFlag);
        jObject.put("declineReasonCode", declineReasonCode);
        jObject.put("comment", comment);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                } else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("Message", "An error occured while processing your request.");
                }
            } else {

                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);
                } else {
                    messagesOrginial = jObjFresult;
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (Exception ex) {
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());


        }

        return messagesOrginial;
    }

    /**
     * Builds a manual status update from individual fields. A field is sent only when non-empty
     * and, for many fields, only when the statuses object enables its entry. An analytics event
     * with the raw values is logged before the post, so it is recorded even when the post fails.
     * Replies that carry messages keep the globalGPSEnabled and wakeGPS flags from the body.
     */
    public JSONObject submitStatusUpdate(JSONObject statuses, String phoneNumber, String deviceID, String freightBillNumber,
                                         String eventTimestamp, String statusUpdateCode, String activityCode, String reasonCode,
                                         String stopId, String trailerId, String comment, String lateReason, String deliveredBy,
                                         String stopIndex, String nextCity, String nextCityOverride, String nextCountry, String nextCounty,
                                         String nextLatitude, String nextLongitude, String nextStateAbbreviation, String pieces, String weight,
                                         String resourceCode1, String resourceCode2, String resourceCode3, String resourcePercentFull1,
                                         String resourcePercentFull2, String resourcePercentFull3, String scheduledDepartureTimestamp,
                                         String etaTimestamp, String etaStopId, String exceptionCode, String resourcePieces1,
                                         String resourcePieces2, String resourcePieces3, JSONArray references) throws JSONException, UnsupportedEncodingException {

        JSONObject messagesOrginial;

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Boolean hasPostError = false;
        String mobURL = STATUS_UPDATE_URL + "/submitStatusUpdate";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("originator", "LGPSMA");
        if (!phoneNumber.equals("")) {
            jObject.put("phoneNumber", phoneNumber);
        }
        if (!deviceID.equals("")) {
            jObject.put("deviceID", deviceID);
        }
        if (!freightBillNumber.equals("")) {
            jObject.put("freightBillNumber", freightBillNumber);
        }

        if (!statusUpdateCode.equals("")) {
            jObject.put("statusUpdateCode", statusUpdateCode);
        }

        // Parameter names and JSON keys differ here: activityCode is sent as majorLevel,
        // reasonCode as minorLevel, stopId as stopSequence, and nextCity as statusUpdateCity.
        if (!activityCode.equals("")) {
            jObject.put("majorLevel", activityCode);
        }
        if (!reasonCode.equals("")) {
            jObject.put("minorLevel", reasonCode);
        }
        if (!stopIndex.equals("")) {
            jObject.put("stopIndex", stopIndex);
        }
        if (!stopId.equals("")) {
            jObject.put("stopSequence", stopId);
        }
        if (!nextCity.equals("")) {
            jObject.put("statusUpdateCity", nextCity);
        }
        // A non-empty nextCityOverride is written to statusUpdateCode, the same key set from the
        // statusUpdateCode argument above, so it replaces that value. Codes X and override Y send
        // statusUpdateCode Y.
        if (!nextCityOverride.equals("")) {
            jObject.put("statusUpdateCode", nextCityOverride);
        }
        if (!nextCountry.equals("")) {
            jObject.put("statusUpdateCountry", nextCountry);
        }
        if (!nextCounty.equals("")) {
            jObject.put("statusUpdateCounty", nextCounty);
        }
        // Coordinates equal to the exact string 0 are left out like empty ones, but 0.0 or 0.000
        // are sent, because only string equality is checked.
        if (!nextLatitude.equals("") && !nextLatitude.equals("0")) {
            jObject.put("statusUpdateLatitude", nextLatitude);
        }
        if (!nextLongitude.equals("") && !nextLongitude.equals("0")) {
            jObject.put("statusUpdateLongitude", nextLongitude);
        }
        if (!nextStateAbbreviation.equals("")) {
            jObject.put("statusUpdateState", nextStateAbbreviation);
        }
        if (!weight.equals("")) {
            jObject.put("stopWeight", weight);
        }
        // Each getBoolean here throws JSONException when the flag is missing from statuses. This
        // happens before the try block, so the exception leaves the method instead of becoming an
        // Error object. The ETA pair is sent only when both the stop and the timestamp are
        // non-empty.
        if (statuses.getBoolean("allowScheduledDepartureEntry") && !scheduledDepartureTimestamp.equals("")) {
            jObject.put("scheduledDepartureTimestamp", scheduledDepartureTimestamp);
        }
        if (statuses.getBoolean("allowETAEntry") && !etaStopId.equals("") && !etaTimestamp.equals("")) {
            jObject.put("etaStopSequence", etaStopId);
            jObject.put("etaTimestamp", etaTimestamp);
        }
        if (statuses.getBoolean("allowCommentEntry") && !comment.equals("")) {
            jObject.put("enteredComment", comment);
        }
        if (statuses.getBoolean("allowDateTimeEntry") && !eventTimestamp.equals("")) {
            jObject.put("statusUpdateTimestamp", eventTimestamp);
        }
        if (statuses.getBoolean("allowLateReasonEntry") && !lateReason.equals("")) {
            jObject.put("lateReasonCode", lateReason);
        }
        if (statuses.getBoolean("allowExceptionEntry") && !exceptionCode.equals("")) {
            jObject.put("exceptionCode", exceptionCode);
        }
        if (statuses.getBoolean("allowSignedForEntry") && !deliveredBy.equals("")) {
            jObject.put("signedFor", deliveredBy);
        }
        if (statuses.getBoolean("allowWeightPiecesEntry") && !pieces.equals("")) {
            jObject.put("stopPieces", pieces);
        }

        // Each resource slot is sent only when its code is non-empty. Its percent and pieces are
        // then sent with it, even if they are empty strings.
        if (statuses.getBoolean("allowCustomerResourceEntry")) {
            if (!resourceCode1.equals("")) {
                jObject.put("customerResource1", resourceCode1);
                jObject.put("customerResourcePercentFull1", resourcePercentFull1);
                jObject.put("customerResourcePieces1", resourcePieces1);
            }
            if (!resourceCode2.equals("")) {
                jObject.put("customerResource2", resourceCode2);
                jObject.put("customerResourcePercentFull2", resourcePercentFull2);
                jObject.put("customerResourcePieces2", resourcePieces2);


            }
            if (!resourceCode3.equals("")) {
                jObject.put("customerResource3", resourceCode3);
                jObject.put("customerResourcePercentFull3", resourcePercentFull3);
                jObject.put("customerResourcePieces3", resourcePieces3);


            }
        }

        // The references array is attached only when it has at least one element. A null array
        // throws a NullPointerException here, outside the try block.
        if (references.length() > 0) {
            jObject.put("references", references);
        }

        Log.i("JSON OBJECTS", "" + jObject);

        // Analytics receives the raw arguments regardless of the allow flags, so empty strings and
        // values that were not sent to the server are still logged.
        Bundle bund = new Bundle();
        bund.putString("late_reason", lateReason);
        bund.putString("exception_codes", exceptionCode);
        bund.putString("comments", comment);
        bund.putString("stop_weight", weight);
        bund.putString("stop_pieces", pieces);
        bund.putString("customer_resource_1", resourceCode1);
        bund.putString("customer_resource_percent_1", resourcePercentFull1);
        bund.putString("customer_resource_pieces_1", resourcePieces1);
        bund.putString("customer_resource_2", resourceCode2);
        bund.putString("customer_resource_percent_2", resourcePercentFull2);
        bund.putString("customer_resource_pieces_2", resourcePieces2);
        bund.putString("customer_resource_3", resourceCode3);
        bund.putString("customer_resource_percent_3", resourcePercentFull3);
        bund.putString("customer_resource_pieces_3", resourcePieces3);
        FirebaseAnalytics.getInstance(context).logEvent("manual_status_submit", bund);

        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                    // When messages come back, the GPS flags from the top level of the body are
                    // copied onto the message object so the caller receives them with the text. A
                    // reply without messages already carries them in the whole body that is
                    // returned.
                    if (jObjFresult.has("globalGPSEnabled")) {
                        messagesOrginial.put("globalGPSEnabled", jObjFresult.getBoolean("globalGPSEnabled"));
                    }
                    if (jObjFresult.has("wakeGPS")) {
                        messagesOrginial.put("wakeGPS", jObjFresult.getBoolean("wakeGPS"));
                    }

                } else {


                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("Message", "An error occured while processing your request.");

                }


            } else {


                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                    // The same copy is made on 200 replies with messages. A flag whose value
                    // cannot be read as a boolean makes getBoolean throw, and the call ends in the
                    // generic Error object.
                    if (jObjFresult.has("globalGPSEnabled")) {
                        messagesOrginial.put("globalGPSEnabled", jObjFresult.getBoolean("globalGPSEnabled"));

                    }
                    if (jObjFresult.has("wakeGPS")) {
                        messagesOrginial.put("wakeGPS", jObjFresult.getBoolean("wakeGPS"));

                    }
                } else {
                    messagesOrginial = jObjFresult;
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            messagesOrginial.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());


        }

        return messagesOrginial;
    }

    /**
     * Posts a caller-built status update object to the same /submitStatusUpdate endpoint without
     * adding, filtering or logging any field. Unlike submitStatusUpdate and statusUpdate, it does
     * not copy the GPS flags onto message objects.
     */
    public JSONObject submitTractorStatusUpdate(JSONObject statusUpdate) throws JSONException, UnsupportedEncodingException {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject messagesOrginial;
        String mobURL = STATUS_UPDATE_URL + "/submitStatusUpdate";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");

        // Nothing is added, so the originator and device fields that submitStatusUpdate inserts
        // itself are sent only if the caller put them in the object.
        StringEntity stringEntity = new StringEntity(statusUpdate.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                } else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("Message", "An error occured while processing your request.");
                }

            } else {

                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);
                } else {
                    messagesOrginial = jObjFresult;
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            messagesOrginial.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());


        }

        return messagesOrginial;
    }

    /**
     * Also posts a caller-built object to /submitStatusUpdate unchanged, but copies the
     * globalGPSEnabled and wakeGPS flags onto message objects, as submitStatusUpdate does. It has
     * only the generic catch, so a refused connection yields the generic Error object rather than
     * the localised connection message.
     */
    public JSONObject statusUpdate(JSONObject statusUpdate) throws JSONException, UnsupportedEncodingException {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject messagesOrginial;
        String mobURL = STATUS_UPDATE_URL + "/submitStatusUpdate";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");

        StringEntity stringEntity = new StringEntity(statusUpdate.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));

            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                    if (jObjFresult.has("globalGPSEnabled")) {
                        messagesOrginial.put("globalGPSEnabled", jObjFresult.getBoolean("globalGPSEnabled"));

                    }
                    if (jObjFresult.has("wakeGPS")) {
                        messagesOrginial.put("wakeGPS", jObjFresult.getBoolean("wakeGPS"));

                    }

                } else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("Message", "An error occured while processing your request.");

                }
            } else {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                    if (jObjFresult.has("globalGPSEnabled")) {
                        messagesOrginial.put("globalGPSEnabled", jObjFresult.getBoolean("globalGPSEnabled"));

                    }

                    if (jObjFresult.has("wakeGPS")) {
                        messagesOrginial.put("wakeGPS", jObjFresult.getBoolean("wakeGPS"));

                    }
                    Log.e("Still there2", messagesOrginial.toString());
                } else {
                    messagesOrginial = jObjFresult;
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (Exception ex) {
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());


        }

        return messagesOrginial;
    }


    /**
     * Reports a lock status for the device. The analytics event maps N to unlocked and L to
     * locked, passes any other value through unchanged, and is logged before the request is
     * attempted.
     */
    public JSONObject updateLockStatus(String phoneNumber, String deviceID, String lockStatus) throws JSONException, UnsupportedEncodingException {
        Bundle bund = new Bundle();
        bund.putString("status", lockStatus.equals("N") ? "unlocked" : lockStatus.equals("L") ? "locked" : lockStatus);
        FirebaseAnalytics.getInstance(context).logEvent("update_lock_status", bund);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject jOut;

        String mobURL = STATUS_UPDATE_URL + "/updateLockStatus";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("lockStatus", lockStatus);
        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);

            jOut = new JSONObject(entityShipment);

            JSONObject messagesOrginial = new JSONObject(jOut.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            // When a 200 reply has no messages, neither branch runs, and the parsed body is
            // returned as it stands.
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messagesOrginial);

                } else {
                    jOut = new JSONObject();
                    jOut.put("messageType", "Error");
                    jOut.put("Message", "An error occured while processing your request.");

                }
            } else if (hasMessages) {
                // A 200 reply with messages is not passed to GenerateErrorMessage; the result is
                // built here from the message under phoneNumber. If that key, or text, messageType
                // or severity inside it, is missing, a getter throws and the generic Error object
                // is returned.
                jOut = new JSONObject();

                // The message for this call is reported under the phoneNumber property
                JSONObject tempObj = messagesOrginial.getJSONObject("phoneNumber");
                String textMessage = tempObj.getString("text");
                String messageType = tempObj.getString("messageType");
                String severity = tempObj.getString("severity");

                jOut.put("Message", textMessage);
                jOut.put("messageType", messageType);
                jOut.put("severity", severity);
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            jOut = new JSONObject();
            jOut.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            jOut.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            jOut = new JSONObject();
            jOut.put("messageType", "Error");
            jOut.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());


        }

        return jOut;
    }

    /**
     * Posts a caller-built batch of locations. The result's isSubmitLocationSuccess key holds the
     * string true or false. Failure objects use a lowercase message key, unlike the Message key
     * used by the other methods here. A status below 300 adds the flag to the parsed body, while
     * 500 and other failures replace the body with a two-key result.
     */
    public JSONObject submitLocationUpdate(JSONObject json) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject jOut = null;
        String mobURL = STATUS_UPDATE_URL + "/submitLocations";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);

            // A 500 body is never parsed, so its content cannot affect the result. For any other
            // status the body must be JSON, or the catch below reports failure. If a 2xx reply has
            // no entity, jOut stays null and the put in the success branch throws, which also ends
            // as failure.
            if (response.getEntity() != null && stateCode != 500) {
                HttpEntity entity = response.getEntity();
                String responseBody = EntityUtils.toString(entity);

                jOut = new JSONObject(responseBody);
                Log.d("SendGPSUpdate", "Entity: " + responseBody);
            }
            // Codes from 300 up count as failures. 500 is handled first because its body was
            // deliberately left unparsed above, so jOut may still be null there.
            if (stateCode >= 300) {
                if (stateCode == 500) {
                    Log.d("SendGPSUpdate", "An error occured while processing your request.");
                    jOut = new JSONObject();
                    jOut.put("isSubmitLocationSuccess", "false");
                    jOut.put("message", "An error occured while processing your request.");
                } else {
                    // For 3xx and 4xx replies other than 500, the messages field is required.
                    // Without it, getString throws and the outer catch returns the generic
                    // failure.
                    JSONObject messages = new JSONObject(jOut.getString("messages"));
                    if (messages.getBoolean("hasMessages")) {
                        // The last key found wins
                        JSONObject errorMessage = null;
                        try {
                            // Lookups run in the order: first element of nonPropertyMessages, then
                            // deviceID, state, country and city. A missing key is only logged, so
                            // city takes precedence over all others. Example: messages holding
                            // both deviceID and city yields the city text.
                            errorMessage = messages.getJSONArray("nonPropertyMessages").getJSONObject(0);
                        } catch (JSONException ex) {
                            Log.d("Exception", "nonPropertyMessages KEY not available");

                        }

                        try {
                            errorMessage = new JSONObject(messages.getString("deviceID"));
                        } catch (JSONException ex) {
                            Log.d("Exception", "deviceID KEY not available");

                        }
                        try {
                            errorMessage = new JSONObject(messages.getString("state"));
                        } catch (JSONException ex) {
                            Log.d("Exception", "state KEY not available");

                        }


                        try {
                            errorMessage = new JSONObject(messages.getString("country"));
                        } catch (JSONException ex) {
                            Log.d("Exception", "country KEY not available");

                        }

                        try {
                            errorMessage = new JSONObject(messages.getString("city"));
                        } catch (JSONException ex) {
                            Log.d("Exception", "city KEY not available");

                        }

                        // If none of the five keys was found, errorMessage is still null and this
                        // call throws a NullPointerException. The outer catch turns that into the
                        // generic failure.
                        String strText = errorMessage.getString("text");
                        jOut = new JSONObject();
                        jOut.put("isSubmitLocationSuccess", "false");
                        jOut.put("message", strText);
                        Log.d("SendGPSUpdate", "Error Message: " + strText);

                    } else {
                        Log.d("SendGPSUpdate", "An error occured while processing your request.");
                        jOut = new JSONObject();
                        jOut.put("isSubmitLocationSuccess", "false");
                        jOut.put("message", "An error occured while processing your request.");
                    }

                }
            } else {
                // Success adds the flag to the parsed server body, so the caller receives the
                // server's fields plus isSubmitLocationSuccess set to the string true.
                jOut.put("isSubmitLocationSuccess", "true");
            }
        } catch (Exception e) {
            e.printStackTrace();
            jOut = new JSONObject();
            jOut.put("isSubmitLocationSuccess", "false");
            jOut.put("message", "An error occured while processing your request.");
            Log.e("BGService", "Error Message: " + e.getMessage());
        }

        return jOut;
    }

    /**
     * Sends queued status messages for the device, given as a JSON array in string form. That
     * string is parsed before the try block, so malformed data throws JSONException to the caller
     * instead of returning an error object. Both 200 and 202 count as success. The messages field
     * is never inspected, and the body is returned whole.
     */
    public JSONObject sendApplicationStatus(String phoneNumber, String deviceID, String jArrayData) throws JSONException, UnsupportedEncodingException {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject messagesOrginial;

        String mobURL = MOBILE_SERVICES_URL + "/applicationStatus";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();


        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("statusMessages", new JSONArray(jArrayData));
        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);

            // Fails on a response that is not JSON
            JSONObject jObjFresult = new JSONObject(entityShipment);

            // Any other status returns the generic Error object, even when the body holds server
            // messages.
            if (stateCode != 200 && stateCode != 202) {
                messagesOrginial = new JSONObject();
                messagesOrginial.put("messageType", "Error");
                messagesOrginial.put("Message", "An error occured while processing your request.");
            } else {

                // The body is parsed again into a new object rather than returning jObjFresult;
                // the content is the same.
                messagesOrginial = new JSONObject(entityShipment);
            }

            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            messagesOrginial.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            messagesOrginial.put("severity", "30");
            Log.d("Error", "!Message: " + ex.getMessage());


        }

        return messagesOrginial;
    }

    /**
     * Fetches the active rate confirmation identified by prefix and number, sent as
     * freightBillPrefix and freightBillNumber. Reply handling matches getFreightBillDetailGPS,
     * including severity 30 on the generic failure object.
     */
    public JSONObject getCarrierRateConfirmation(String phoneNumber, String deviceID, String prefix, String rateConfirmationNumber) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject jOut;
        String mobURL = STATUS_UPDATE_URL + "/getActiveCarrierRateConfirmation";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();


        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("freightBillPrefix", prefix);
        jObject.put("freightBillNumber", rateConfirmationNumber);


        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);

            JSONObject jObjFresult = new JSONObject(entityShipment);

            JSONObject messages = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messages.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messages);

                } else {
                    jOut = new JSONObject();
                    jOut.put("messageType", "Error");
                    jOut.put("Message", "An error occured while processing your request.");
                }
            } else {
                jOut = new JSONObject(entityShipment);


                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messages);
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            jOut = new JSONObject();
            jOut.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            jOut.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            jOut = new JSONObject();
            jOut.put("messageType", "Error");
            jOut.put("Message", "An error occured while processing your request.");
            jOut.put("severity", "30");
            Log.d("Error", "!Message: " + ex.getMessage());

        }

        return jOut;
    }

    /**
     * Requests one specific version of a rate confirmation. Unlike getCarrierRateConfirmation, no
     * prefix is sent, only the number and the version string.
     */
    public JSONObject getCarrierRateConfirmationByVersion(String phoneNumber, String deviceID, String rateConfirmationNumber, String version) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject jOut;
        String mobURL = STATUS_UPDATE_URL + "/getCarrierRateConfirmationByVersion";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("version", version);
        jObject.put("freightBillNumber", rateConfirmationNumber);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);

            JSONObject jObjFresult = new JSONObject(entityShipment);

            JSONObject messages = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messages.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messages);

                } else {
                    jOut = new JSONObject();
                    jOut.put("messageType", "Error");
                    jOut.put("Message", "An error occured while processing your request.");
                }
            } else {
                jOut = new JSONObject(entityShipment);


                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messages);
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            jOut = new JSONObject();
            jOut.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            jOut.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            jOut = new JSONObject();
            jOut.put("messageType", "Error");
            jOut.put("Message", "An error occured while processing your request.");
            jOut.put("severity", "30");
            Log.d("Error", "!Message: " + ex.getMessage());


        }

        return jOut;
    }

    /**
     * Requests the rate confirmation history for one freight bill number. On 200 without messages
     * the full body is returned; otherwise the reply is handled like the other rate confirmation
     * getters.
     */
    public JSONObject getCarrierRateConfirmationHistory(String phoneNumber, String deviceID, String freightBillNumber) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject jOut;
        String mobURL = STATUS_UPDATE_URL + "/getCarrierRateConfirmationHistory";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("freightBillNumber", freightBillNumber);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);

            JSONObject jObjFresult = new JSONObject(entityShipment);

            JSONObject messages = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messages.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messages);

                } else {


                    jOut = new JSONObject();
                    jOut.put("messageType", "Error");
                    jOut.put("Message", "An error occured while processing your request.");
                }
            } else {
                jOut = new JSONObject(entityShipment);


                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messages);
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            jOut = new JSONObject();
            jOut.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            jOut.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            jOut = new JSONObject();
            jOut.put("messageType", "Error");
            jOut.put("Message", "An error occured while processing your request.");
            jOut.put("severity", "30");
            Log.d("Error", "!Message: " + ex.getMessage());


        }

        return jOut;
    }

    /**
     * Sends the caller's status for a rate confirmation version, including the signature only when
     * it is non-empty. The analytics event records the status before the request is made, so it is
     * logged even when the post fails. With a single catch, a refused connection yields the
     * generic Error object.
     */
    public JSONObject submitCarrierRateConfirmationAcceptDeclined(String phoneNumber,
                                                                  String deviceID, String freightBillNumber, String status, String version, String crcSignature) throws JSONException, UnsupportedEncodingException {
        Bundle bund = new Bundle();
        bund.putString("status", status);
        FirebaseAnalytics.getInstance(context).logEvent("submit_rate_confirmation", bund);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject messagesOrginial;
        String mobURL = STATUS_UPDATE_URL + "/acceptDeclineCarrierRateConfirmation";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("freightBillNumber", freightBillNumber);
        jObject.put("status", status);
        jObject.put("version", version);

        if (!crcSignature.equals("")) {
            jObject.put("crcSignature", crcSignature);
        }

        // The logged copy drops crcSignature. Because it is a reparsed copy, the removal does not
        // touch the body that is posted.
        JSONObject jLogObject = new JSONObject(jObject.toString());
        jLogObject.remove("crcSignature");
        Log.i("JSON OBJECTS", "" + jLogObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                } else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("Message", "An error occured while processing your request.");
                }
            } else {


                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);
                } else {
                    messagesOrginial = jObjFresult;
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (Exception ex) {
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());


        }

        return messagesOrginial;
    }


    /**
     * Requests the caveats for a rate confirmation number, version and status, and handles the
     * reply like the other rate confirmation getters.
     */
    public JSONObject getCarrierRateConfirmationCaveats(String phoneNumber, String deviceID, String rateConfirmationNumber, String version, String status) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject jOut;
        String mobURL = STATUS_UPDATE_URL + "/getCarrierRateConfirmationCaveats";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();


        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("version", version);
        jObject.put("freightBillNumber", rateConfirmationNumber);
        jObject.put("status", status);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);

            JSONObject jObjFresult = new JSONObject(entityShipment);

            JSONObject messages = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messages.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messages);

                } else {
                    jOut = new JSONObject();
                    jOut.put("messageType", "Error");
                    jOut.put("Message", "An error occured while processing your request.");
                }
            } else {
                jOut = new JSONObject(entityShipment);

                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    jOut = gMessage.generateObject(messages);
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (HttpHostConnectException ex) {
            ex.printStackTrace();
            jOut = new JSONObject();
            jOut.put("messageType", context.getResources().getString(R.string.internetConnectionErrorHeader));
            jOut.put("Message", context.getResources().getString(R.string.internetConnectionErrorBody));
            Log.d("Error", "Message: " + ex.getMessage());


        } catch (Exception ex) {
            jOut = new JSONObject();
            jOut.put("messageType", "Error");
            jOut.put("Message", "An error occured while processing your request.");
            jOut.put("severity", "30");
            Log.d("Error", "!Message: " + ex.getMessage());


        }

        return jOut;
    }


    /**
     * Posts to the mobile-support base rather than the status-update base and sends the number
     * under freightBill, not freightBillNumber. No originator is included. A refused connection
     * yields the generic Error object.
     */
    public JSONObject assignFreightBill(String phoneNumber, String deviceID, String freightBillNumber) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject messagesOrginial;
        String mobURL = MOBILE_SERVICES_URL + "/assignFreightBill";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("freightBill", freightBillNumber);

        Log.i("JSON OBJECTS", "" + jObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                } else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("Message", "An error occured while processing your request.");
                }
            } else {


                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);
                } else {
                    messagesOrginial = jObjFresult;
                }
            }
            Log.d("Response", "" + entityShipment);
        } catch (Exception ex) {
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());


        }


        return messagesOrginial;
    }

    /**
     * Requests a pre-trip advance. The amount is a long and goes into the JSON as a number, not a
     * string, and scanData is sent as cardNumber. Both fallback Error objects carry severity 30,
     * including the one for a non-200 reply without messages, which the other methods leave
     * without a severity.
     */
    public JSONObject submitTripAdvance(String phoneNumber, String deviceID, String freightBillNumber, long amount, String scanData) throws JSONException, UnsupportedEncodingException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        JSONObject messagesOrginial;
        String mobURL = STATUS_UPDATE_URL + "/requestPreTripAdvance";
        Log.i("URL", mobURL);
        httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(mobURL);
        httppost.setHeader("Accept", "application/json");
        httppost.setHeader("Content-Type", "application/json");
        JSONObject jObject = new JSONObject();

        jObject.put("originator", "LGPSMA");
        jObject.put("phoneNumber", phoneNumber);
        jObject.put("deviceID", deviceID);
        jObject.put("freightBillNumber", freightBillNumber);
        jObject.put("amountRequested", amount);
        jObject.put("cardNumber", scanData);

        // cardNumber is removed from the logged copy only; the posted body still carries the
        // scanned data.
        JSONObject jLogObject = new JSONObject(jObject.toString());
        jLogObject.remove("cardNumber");
        Log.i("JSON OBJECTS", "" + jLogObject);
        StringEntity stringEntity = new StringEntity(jObject.toString(), "UTF-8");
        httppost.setEntity(stringEntity);

        response = null;
        try {
            response = httpclient.execute(httppost);

            int stateCode = response.getStatusLine().getStatusCode();
            Log.i("STATUS CODE", "" + stateCode);
            HttpEntity entity = response.getEntity();
            entityShipment = EntityUtils.toString(entity);
            JSONObject jObjFresult = new JSONObject(entityShipment);

            messagesOrginial = new JSONObject(jObjFresult.getString("messages"));
            boolean hasMessages = messagesOrginial.getBoolean("hasMessages");
            if (stateCode != 200) {
                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);

                } else {
                    messagesOrginial = new JSONObject();
                    messagesOrginial.put("messageType", "Error");
                    messagesOrginial.put("severity", "30");
                    messagesOrginial.put("Message", "An error occured while processing your request.");
                }
            } else {


                if (hasMessages) {
                    GenerateErrorMessage gMessage = new GenerateErrorMessage();
                    messagesOrginial = gMessage.generateObject(messagesOrginial);
                } else {
                    messagesOrginial = jObjFresult;
                }

            }
            Log.d("Response", "" + entityShipment);
        } catch (Exception ex) {
            messagesOrginial = new JSONObject();
            messagesOrginial.put("messageType", "Error");
            messagesOrginial.put("severity", "30");
            messagesOrginial.put("Message", "An error occured while processing your request.");
            Log.d("Error", "Message: " + ex.getMessage());


        }


        return messagesOrginial;
    }


}
