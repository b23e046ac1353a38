/*
 * Sends HTTP requests to the merchant backend with OkHttp and turns each JSON reply into a flat
 * map with the keys success, data and error, plus extra keys for a few actions. Each public call
 * resets those three keys in the instance's shared results map and reads the action name from the
 * RequestParams. It then builds the URL from CommonUtilities.getBaseUrl(), makes a blocking call,
 * and chooses how to read the reply by switching on that action name. fetchWebService and
 * fetchEndpoint send GET requests with the parameters in the query string, while postEndpoint
 * sends them as a POST body. The caller's class name, found once in the constructor, prefixes each
 * request log line, and the query string is left out of that line.
 */
package com.ixririx.imerchant.Utils.WebServiceUtils;

import android.content.Context;
import android.util.Log;

import com.ixririx.imerchant.Utils.CommonUtilities;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance keeps one results map and returns that same map object from every call. HashMap is
 * not synchronized, so concurrent calls on one instance would share and overwrite it, and a result
 * held from an earlier call changes when the next call runs.
 */
public class WebService {
    private static final String LOG_TAG = "WebService";

    /**
     * Keys are strings, and success holds the text "true" or "false" rather than a Boolean, so
     * callers compare strings.
     */
    HashMap<String, Object> results = new HashMap<>();
    /**
     * Set once in the constructor, e.g. "LoginActivity" when the instance is created from an
     * anonymous class LoginActivity$1.
     */
    String callerName = "";
    /**
     * Overwritten at the start of each call and read by that call's switch, where it selects which
     * JSON fields end up in the map.
     */
    String actionName = "";

    public WebService(Context context) {
        // name of the class that created this service, used as prefix in the request log
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // Frame 3 is taken as the code that ran new WebService(...), below the frames of the stack
        // walk and this constructor. The name is cut in two steps: com.app.ui.LoginActivity$1
        // becomes LoginActivity$1, then LoginActivity.
        callerName = getOuterClassName(getSimpleClassName(stackTraceElements[3].getClassName()));
    }

    // the request params are appended to the url
    public HashMap<String, Object> fetchWebService(final RequestParams params){
        // Only these three keys are reset, so a key written by an earlier call on this instance,
        // such as message or admin, stays in the returned map. With these defaults, a reply that
        // matches no branch reports failure with an empty error.
        results.put("success" , "false");
        results.put("data" , null);
        results.put("error" , "");
        actionName = params.getAction();
        String url = params.buildUrl(CommonUtilities.getBaseUrl() + "/webService/webService.php");
        // Only the part before '?' is logged, so parameter values do not appear in the log line.
        Log.d(LOG_TAG, callerName + ": "+withoutQuery(url));
        // A new client is built for every call, with limits of 40000 ms (40 s) each for
        // connecting, reading and writing. A timeout throws and ends in the outer catch.
        OkHttpClient client =new OkHttpClient.Builder()
                .connectTimeout(40000, TimeUnit.MILLISECONDS)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();
        try{
            // execute() blocks until the reply arrives or fails, so this must run off Android's
            // main thread. There, network access throws NetworkOnMainThreadException, which would
            // be reported through the outer catch.
            Response response = client.newCall(request).execute();
            // A non-2xx status gets a fixed error text, and its body is not read but closed.
            if(response.isSuccessful()){
                try{
                    JSONObject json;
                    // string() reads the whole body and closes it. A body that is not a JSON
                    // object makes the constructor below throw, and the inner catch handles it.
                    String resultString = response.body().string();
                    json = new JSONObject(resultString);
                    // A reply without a status field keeps the defaults: success "false", data
                    // null and an empty error.
                    if(json.has("status")){
                        // The comparison is exact and case-sensitive, so "success" or "SUCCESS"
                        // takes the failure branch.
                        if (json.getString("status").equals("Success")) {
                            results.put("success", "true");
                            // These four actions receive data as a plain string, and logout stores
                            // the fixed text "Success". Every other action expects data to be a
                            // JSON array and stores its JSON text, e.g. an array with one object
                            // becomes the string [{"id":1}].
                            switch (actionName){
                                case "login":
                                case "updtPassword":
                                case "buzzMerchants":
                                case "addStoreReviewResponse":
                                    results.put("data",json.getString("data"));
                                    break;
                                case "logout":
                                    results.put("data","Success");
                                    break;
                                default:
                                    results.put("data", String.valueOf(json.getJSONArray("data")));
                            }
                        }else{
                            results.put("success" , "false");
                            // The error text comes from message when present and from data
                            // otherwise. If neither exists, getString throws and the inner catch
                            // puts the exception text in error instead.
                            if(json.has("message")){
                                results.put("error", json.getString("message"));
                            }else{
                                results.put("error", json.getString("data"));
                            }

                            Log.e(LOG_TAG, "JSON response:"+ results.get("error"));
                        }
                    }
                }catch (Exception e){
                    // getMessage() can return null, so error may hold null here, while data is set
                    // to an empty string.
                    results.put("error", e.getMessage());
                    results.put("data", "");
                    Log.e(LOG_TAG, "exception", e);
                }
            }else{
                results.put("error","Fail to get http response.");
                Log.e(LOG_TAG, String.valueOf(results.get("error")));
                response.close();
            }
        } catch (Exception e){
            // Connection failures, timeouts and anything thrown outside the inner try end here,
            // and data keeps its null default.
            results.put("error", e.getMessage());
            Log.e(LOG_TAG,"exception",e);
        }

        return results;
    }
    /**
     * Posts the parameters as a request body to the base URL joined with endpoint by plain
     * concatenation. For most actions, success means a status field equal to "0", unlike the
     * "Success" text that fetchWebService checks for.
     */
    public HashMap<String, Object> postEndpoint(final String endpoint, final RequestParams params) {
        JSONObject json;
        // Same reset as in fetchWebService: only these three keys are cleared, and any other key
        // from earlier calls stays in the map.
        results.put("success", "false");
        results.put("data", null);
        results.put("error", "");
        actionName = params.getAction();
        final String baseUrl = CommonUtilities.getBaseUrl();
        // This query-string form of the URL is built only for the log line. The request itself
        // goes to the bare endpoint with the parameters in the body.
        String url = params.buildUrl(baseUrl + endpoint);
        Log.d(LOG_TAG, callerName + ": " + withoutQuery(url));
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(40000, TimeUnit.MILLISECONDS)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build();

        // The body comes from params.buildBody(), so its content type and encoding are decided by
        // RequestParams.
        Request request = new Request.Builder()
                .url(baseUrl + endpoint)
                .post(params.buildBody())
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                try {
                    String resultString = response.body().string();
                    json = new JSONObject(resultString);
                    // Actions fall into a few reply shapes: a named array (User Info, Status,
                    // BusinessHour), a status of "0" with data or message, or a status of "0"
                    // whose message is stored under its own key. An unlisted action reaches
                    // default and returns success "false" with an empty error even when the HTTP
                    // call worked.
                    switch (actionName) {
                        case "register":
                            try{
                                // A failed registration is recognized by the missing User Info
                                // array. Its error is the id value of the first Status entry, not
                                // a message text.
                                if (json.has("User Info")){
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("User Info")));
                                }else{
                                    results.put("success", "false");
                                    JSONArray status= json.getJSONArray("Status");
                                    results.put("error", status.getJSONObject(0).getString("id"));
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "editUserImage":
                            try{
                                // editUserImage counts as successful whenever a Status array
                                // exists, whatever it holds. Without that array, success is false
                                // and error stays empty.
                                if (json.has("Status")){
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("Status")));
                                }else{
                                    results.put("success", "false");
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        // Both spellings of the action are handled the same way. Any status other
                        // than "0", or no status, is a failure with the server's message as error,
                        // and a missing message makes getString throw into the catch.
                        case "addStore":
                        case "addstore":
                            try{
                                if (json.has("status") && json.getString("status").equals("0")){
                                    results.put("success", "true");
                                    results.put("data", json.getString("data"));
                                }else{
                                    results.put("success", "false");
                                    results.put("error",json.getString("message"));
                                }
                            }
                            catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        // For this group, the server's message becomes data on success, so callers
                        // get text to show rather than records to parse.
                        case "editStore":
                        case "publishStoreIOS":
                        case "unpublishStoreAndroid":
                        case "addClaim":
                        case "reportClaim":
                        case "addProduct":
                        case "updateProduct":
                        case "updatebranch":
                        case "publishBranchAndroid":
                        case "unpublishBranchAndroid":
                        case "addEmployee":
                        case "updateEmployeePhoto":
                            try {
                                if (json.has("status") && json.getString("status").equals("0")) {
                                    results.put("success", "true");
                                    results.put("data", json.getString("message"));
                                } else {
                                    results.put("success", "false");
                                    results.put("error", json.getString("message"));
                                }
                            } catch (Exception e) {
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        // Here the message goes under its own message key and data stays null, so
                        // callers read message. The reset at the start of each call does not clear
                        // that key.
                        case "addImages":
                            try {
                                if (json.has("status") && json.getString("status").equals("0")) {
                                    results.put("success", "true");
                                    results.put("message", json.getString("message"));
                                } else {
                                    results.put("success", "false");
                                    results.put("error", json.getString("message"));
                                }
                            } catch (Exception e) {
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        // Reads the reply exactly as addImages does, with its own case label.
                        case "updateMultiImages":
                        case "deleteImage":
                            try {
                                if (json.has("status") && json.getString("status").equals("0")) {
                                    results.put("success", "true");
                                    results.put("message", json.getString("message"));
                                } else {
                                    results.put("success", "false");
                                    results.put("error", json.getString("message"));
                                }
                            } catch (Exception e) {
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        // BusinessHour is stored as the JSON text of its array. A missing key
                        // gives failure with an empty error.
                        case "getBranchHours":
                            try {
                                if (json.has("BusinessHour")) {
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("BusinessHour")));
                                } else {
                                    results.put("success", "false");
                                }
                            } catch (Exception e) {
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Reached when the body cannot be read or is not a JSON object. Each case has
                    // its own catch, so errors from reading individual fields are handled there
                    // and not here.
                    results.put("error", e.getMessage());
                    Log.e(LOG_TAG, "exception", e);
                }
            } else {
                results.put("error", "Fail to get http response.");
                Log.e(LOG_TAG, String.valueOf(results.get("error")));
                response.close();
            }
        } catch (Exception e) {
            results.put("error", e.getMessage());
            Log.e(LOG_TAG, "exception", e);
        }
        return results;
    }

    /**
     * GETs the base URL plus endpoint, with the parameters in the query string, and reads the
     * reply by action. Unlike postEndpoint, status is read with get(...).toString(), so a numeric
     * 0 and the string "0" both count as success. The switch has no default, so an unknown action
     * returns success "false" with an empty error.
     */
    public HashMap<String, Object> fetchEndpoint(final String endpoint, final RequestParams params){
        JSONObject json;
        results.put("success" , "false");
        results.put("data" , null);
        results.put("error" , "");
        actionName = params.getAction();
        String url = params.buildUrl(CommonUtilities.getBaseUrl() + endpoint);
        Log.d(LOG_TAG, callerName + ": "+withoutQuery(url));
        OkHttpClient client =new OkHttpClient.Builder()
                .connectTimeout(40000, TimeUnit.MILLISECONDS)
                .readTimeout(40000, TimeUnit.MILLISECONDS)
                .writeTimeout(40000, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .build();
        try{
            Response response = client.newCall(request).execute();
            if(response.isSuccessful()){
                try{
                    String resultString = response.body().string();
                    json = new JSONObject(resultString);

                    switch (actionName){
                        case "getCountries":
                        case "getMall":
                        case "getCategory":
                            try{
                                // These three actions store the data array as its JSON text. A
                                // reply without data is a failure with an empty error.
                                if (json.has("data")){
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("data")));
                                }else{
                                    results.put("success", "false");
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }

                            break;

                        // Same reply shape as register in postEndpoint: a User Info array on
                        // success, otherwise the id of the first Status entry as error.
                        case "login":
                            try{
                                if (json.has("User Info")){
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("User Info")));
                                }else{
                                    results.put("success", "false");
                                    JSONArray status= json.getJSONArray("Status");
                                    results.put("error", status.getJSONObject(0).getString("id"));
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "getTermsAndCondition":
                            try{
                                if (json.has("terms_and_conditions")){
                                    results.put("success", "true");
                                    // data is the raw value from json.get, not a string
                                    // conversion, so it may be a String, JSONObject or JSONArray
                                    // depending on the reply. Callers should check its type before
                                    // casting.
                                    results.put("data", json.get("terms_and_conditions"));
                                }else{
                                    results.put("success", "false");
                                }
                            }
                            catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "getAboutUs":
                            try{
                                if (json.has("about_us")){
                                    results.put("success", "true");
                                    // Stores the raw about_us value, with the same type caution as
                                    // the terms case above.
                                    results.put("data", json.get("about_us"));
                                }else{
                                    results.put("success", "false");
                                }
                            }
                            catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "editUserProfile":
                        case "deleteProduct":
                        case "deleteBranch":
                        case "deleteEmployee":
                        case "updateEmployee":
                        case "forgotPassword":
                            try{
                                // On success data holds the message value, and on failure error
                                // holds it. If message is absent, get throws and the catch puts
                                // the exception text in error.
                                if (json.has("status") && json.get("status").toString().equals("0")){
                                    results.put("success", "true");
                                    results.put("data", json.get("message"));
                                }else{
                                    results.put("success", "false");
                                    results.put("error", json.get("message"));
                                }
                            }
                            catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "category":
                            try {
                                if (json.has("category")) {
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("category")));
                                } else {
                                    results.put("success", "false");
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "getStore":
                            try{
                                // Besides data, which is the raw value, a successful reply adds a
                                // businessHour key holding the business_hours array as JSON text.
                                // That key is written only on success, so after a failure it may
                                // still hold an earlier call's value.
                                if (json.has("status") && json.get("status").toString().equals("0")){
                                    results.put("success", "true");
                                    results.put("data", json.get("data"));
                                    results.put("businessHour",String.valueOf(json.getJSONArray("business_hours")));
                                }else{
                                    results.put("success", "false");
                                }
                            }
                            catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "getStoreMultiImages":
                            try{
                                if (json.has("status") && json.get("status").toString().equals("0")){
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("multi_images")));
                                }else{
                                    results.put("success", "false");
                                }
                            }
                            catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        // Both actions read the same Stores array from the reply.
                        case "getNearbyStores":
                        case "getStoreDetails":
                            try {
                                if (json.has("Stores")) {
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("Stores")));
                                } else {
                                    results.put("success", "false");
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "getStoreProducts":
                            try {
                                if (json.has("Products")) {
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("Products")));
                                } else {
                                    results.put("success", "false");
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "getStoreListing":
                        case "getProductCategories":
                        case "androidGetSubCat":
                            try {
                                // These three actions need both a status of "0" and a data array.
                                if (json.has("status") && json.get("status").toString().equals("0")) {
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("data")));
                                } else {
                                    results.put("success", "false");
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "getReviews":
                            try{
                                if (json.has("Review")){
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("Review")));
                                }else{
                                    results.put("success", "false");
                                }
                            }
                            catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "getBranches":
                            try {
                                if (json.has("Branches")) {
                                    results.put("success", "true");
                                    results.put("data", String.valueOf(json.getJSONArray("Branches")));
                                } else {
                                    results.put("success", "false");
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                        case "getUsers":
                            try {
                                // Success writes admin and employees as two separate array texts
                                // and leaves data null, so callers read those two keys instead of
                                // data.
                                if (json.has("status") && json.get("status").toString().equals("0")){
                                    results.put("success", "true");
                                    results.put("admin",String.valueOf(json.getJSONArray("admin")));
                                    results.put("employees",String.valueOf(json.getJSONArray("employees")));
                                }else{
                                    results.put("success", "false");
                                }
                            }catch (Exception e){
                                results.put("error", e.getMessage());
                                Log.e(LOG_TAG, "exception", e);
                            }
                            break;
                    }
                }catch (Exception e){
                    // Reached when the body cannot be read or parsed as a JSON object. Errors in
                    // single fields are caught inside each case.
                    results.put("error", e.getMessage());
                    Log.e(LOG_TAG, "exception", e);
                }
            }else{
                results.put("error","Fail to get http response.");
                Log.e(LOG_TAG, String.valueOf(results.get("error")));
                response.close();
            }
        } catch (Exception e){
            results.put("error", e.getMessage());
            Log.e(LOG_TAG, "exception", e);
        }

        return results;
    }


    /**
     * Returns the URL up to, but not including, the first '?', e.g.
     * /webService/webService.php?action=login becomes /webService/webService.php. A URL without
     * '?' is returned whole, and null gives an empty string.
     */
    private static String withoutQuery(String url) {
        if (url == null) {
            return "";
        }
        int i = url.indexOf('?');
        return i < 0 ? url : url.substring(0, i);
    }

    /**
     * Drops everything from the last '$' on, turning a nested or anonymous class name such as
     * LoginActivity$1 into LoginActivity. With several levels, e.g. A$B$1, only the last one is
     * cut, giving A$B. Null or empty input gives an empty string.
     */
    private String getOuterClassName(String fullName) {
        if(fullName == null || "".equals(fullName)) {
            return "";
        }
        int i = fullName.lastIndexOf('$');
        if(i < 0) {
            return fullName;
        }
        return fullName.substring(0, i);
    }

    /**
     * Keeps the text after the last '.', so com.app.ui.LoginActivity gives LoginActivity. A name
     * without a dot is returned as it is, and null or empty gives an empty string. The constructor
     * applies this before getOuterClassName.
     */
    private String getSimpleClassName(String fullName) {
        if(fullName == null || "".equals(fullName)) {
            return "";
        }
        int i = fullName.lastIndexOf('.');
        if(i < 0) {
            return fullName;
        }
        return fullName.substring(i+1);
    }

}
