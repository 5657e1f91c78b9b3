/*
 * Wraps a small HTTP API in a singleton that is created on first use. gameStart stores the user
 * and app keys and marks the session started once the server answers. Every other API call refuses
 * to run until then. Each call checks its arguments and reports a failure straight to the
 * callback. It then goes through makePostRequest, which adds UserKey and AppKey and runs a
 * PostTask that form-posts to the server off the main thread and hands back the response text or
 * an error message. crossShock launches CrossActivity from a caller's activity and remembers that
 * activity, so closeCrossActivityAndGo can later finish the WebView activity and open a URL from
 * the caller.
 */
package com.fenravia.crossshock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Cross-Shock Android Module
 *
 * Cross-Shock 서비스 지원을 위해 단순 API 호출에 대한 래핑(Wrapping)의 목적으로
 * 싱글턴(SingleTon) 패턴으로 설계됨.
 */

public class CrossShock {

    private static final String LOG_PREFIX = "Cross-Shock";

    /**
     * Returned to callers directly and to the page through CrossShockHandler.getSdkVersion.
     */
    private final String sdkVersion = "1.0";

    /**
     * Both are set only by gameStart after its null checks, and are sent as UserKey and AppKey on
     * every request, including the gameStart request itself.
     */
    private String appKey = null;
    private String userKey = null;

    /**
     * Defaults to this device's API level. In this class it is only stored, logged and returned.
     */
    private int targetAndroidSDK = Build.VERSION.SDK_INT;

    /**
     * Each endpoint path below is appended to this base to form the POST URL, e.g. the base
     * followed by /Click.aspx.
     */
    private static final String API_BASE_URL = "http://www.partnerhub.example:9696/Client";
    private static final String API_GAME_START = "/GameStart.aspx";
    private static final String API_GET_LIST = "/GetList.aspx";
    private static final String API_CLICK = "/Click.aspx";
    private static final String API_RANKING_FEED = "/RankingFeed.aspx";
    private static final String API_GAME_FEED = "/GameFeed.aspx";
    private static final String API_REWARD_CHECK = "/RewardCheck.aspx";

    /**
     * With isDebug true, which is the default, CSLog prints every level. When it is set false,
     * only "error" messages are printed.
     */
    private Boolean isDebug = true;
    /**
     * Turns true only in gameStart's success callback and is never reset. Every API call other
     * than gameStart is rejected until the first successful start.
     */
    private Boolean isStarted = false;

    private static CrossShock self = null;

    /**
     * Creates the one instance on the first call and returns that same object afterwards.
     */
    public static CrossShock getInstance() {
        if (self == null) {
            self = new CrossShock();
        }
        return self;
    }

    private CrossShock(){
    }

    /**
     * 커스텀 API를 위한 콜백 인터페이스
     *
     */
    public interface ApiCallback {
        /**
         * A failure passes a message and null data. A success passes a null error and the response
         * text, or null data in the case of crossShock.
         */
        void onCompleted(String error, String data);
    }

    /**
     * Holds one request: its form parameters, its listener, and any exception from the background
     * work. doInBackground does the network I/O off the main thread, and onPostExecute delivers
     * the outcome to the listener on the main thread.
     */
    private class PostTask extends AsyncTask<String, Void, String> {

        /**
         * Empty by default. setParams replaces it with the caller's own map, not a copy.
         */
        Map<String, String> params = new HashMap<String, String>();
        Exception error = null;

        ApiCallback listener = null;

        PostTask(ApiCallback listener){
            this.listener = listener;
        }

        /**
         * A null map leaves the empty default, so the request body is empty. The method returns
         * this so the call can be chained into execute.
         */
        protected PostTask setParams(Map<String, String> params){
            if (params != null) {
                this.params = params;
            }
            return this;
        }

        /**
         * Joins entries as key=value separated by &, URL-encoding only the values, in EUC-KR; keys
         * are written raw. The order follows HashMap iteration, not insertion order. A null value
         * becomes the text "null" through String.valueOf, giving e.g. UserKey=null.
         */
        protected String getParam() throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            for(Map.Entry<String, String> entry : this.params.entrySet()) {
                if (result.length() > 0)
                    result.append("&");

                result.append(entry.getKey());
                result.append("=");
                result.append(URLEncoder.encode(String.valueOf(entry.getValue()), "EUC-KR"));
            }
            CSLog("debug", "PostTask: getParam: val=[" + result.toString() + "]"   );
            return result.toString();
        }

        @Override
        protected String doInBackground(String... urls) {
            String output = null;
            // With several URLs, only the last response is kept. The first failure stops the loop,
            // records the exception and returns the marker "ERROR", which onPostExecute does not
            // pass on.
            for (String url : urls) {
                CSLog("debug", "doInBackground: url=" + url);

                try {
                    output = getOutputFromUrl(url);
                } catch (Exception e) {
                    error = e;
                    CSLog("info", "doInBackground: [ERROR] message=" + e.getMessage());
                    output = "ERROR";
                    return output;
                }
            }
            CSLog("debug", "doInBackground: output=" + output  );
            return output;

        }

        @Override
        protected void onPostExecute(String result) {
            CSLog("debug", "onPostExecute: result=" + result   );
            super.onPostExecute(result);
            if (error != null) {
                listener.onCompleted(error.getMessage() != null ? error.getMessage() : error.toString(), null);
            } else {
                listener.onCompleted(null, result);
            }
        }

        /**
         * Lines are joined with no separator, so a body of "a\nb" comes back as "ab". The reader
         * decodes with the platform default charset.
         */
        private String getOutputFromUrl(String url) throws IOException {
            CSLog("debug", "doInBackground: getOutputFromUrl: url=" + url);
            StringBuffer output = new StringBuffer("");
            try {
                InputStream stream = getHttpConnection( url );

                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(stream));
                String s = "";
                while ((s = buffer.readLine()) != null)
                    output.append(s);
                buffer.close();
            } catch (IOException e) {
                CSLog("info", "doInBackground: getOutputFromUrl: ERROR: " + e.getMessage());
                e.printStackTrace();
                // Rethrown so that doInBackground records it as the task's error.
                throw e;
            }
            CSLog("debug", "doInBackground: getOutputFromUrl: url=" + url + " output=" + output.toString());
            return output.toString();
        }

        /**
         * Sends the POST and returns the response stream only for HTTP 200. Any other status
         * throws; a 404, for example, becomes a message such as "HTTP 404 Not Found", which
         * reaches the callback as the error.
         */
        private InputStream getHttpConnection(String urlString) throws IOException {
            CSLog("debug", "doInBackground: getHttpConnection: urlString=" + urlString);
            InputStream stream = null;
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            try {
                connection.setDefaultUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                connection.connect();

                // The body must be written and closed before getResponseCode, which completes the
                // request and reads the reply status.
                OutputStreamWriter outStream = new OutputStreamWriter(connection.getOutputStream(), "EUC-KR");
                PrintWriter writer = new PrintWriter(outStream);
                writer.write(getParam());
                writer.flush();
                writer.close();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    stream = connection.getInputStream();
                } else {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
            } catch (Exception ex) {
                CSLog("info", "doInBackground: getHttpConnection: ERROR: " + ex.getMessage());
                ex.printStackTrace();
                throw ex;
            }
            return stream;
        }
    }

    /**
     * SDK 버전을 확인한다.
     *
     * @return SDK 버전(문자열)
     */
    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Returns the singleton so that setter calls can be chained.
     */
    public CrossShock setDebug(Boolean isDebug){
        this.isDebug = isDebug;

        return getInstance();
    }

    /**
     * Level names other than "error" only decide whether a message is printed. Every printed
     * message goes out at verbose priority under the same tag.
     */
    private void CSLog(String level, String debugMessage) {
        if (isDebug || level.equalsIgnoreCase("error")) {
            Log.v(LOG_PREFIX, debugMessage);
        }
    }

    /**
     * Cross-shock 의 gameStart 실행 유무
     */
    public Boolean isStarted(){
        return isStarted;
    }

    /**
     * userKey 정보를 반환한다.
     */
    public String getUserKey(){
        return userKey;
    }

    /**
     * appKey 정보를 반환한다.
     */
    public String getAppKey(){
        return appKey;
    }

    /**
     * 타겟 SDK 버전을 등록한다. 기본 값은 이 디바이스의 API level 이다.
     *
     * @param apiLevel 타겟 안드로이드 API 레벨
     */
    public CrossShock setTargetAndroidSDK(int apiLevel){
        CSLog("debug", "setTargetAndroidSDK: targetSDK=" + apiLevel );

        this.targetAndroidSDK = apiLevel;

        return getInstance();
    }

    /**
     * 타겟 SDK API Level 을 반환한다.
     */
    public int getTargetAndroidSDK(){
        return targetAndroidSDK;
    }

    /**
     * crossShock을 실행시킨 activity 설정
     */
    Activity drivingActivity = null;

    public void setDrivingActivity(Activity activity) {
        this.drivingActivity = activity;
    }

    /**
     * cross shock webview
     */
    CrossActivity crossActivity = null;

    /**
     * Called from CrossActivity.onCreate so that closeCrossActivity can finish that activity
     * later.
     */
    public void setCrossActivity(CrossActivity activity) {
        this.crossActivity = activity;
    }

    /**
     * cross-shock 창을 닫고 마켓 URL로 이동하는 함수
     * CrossShockHandler.java로부터의 호출 담당
     */

    public void closeCrossActivityAndGo(String destinationUrl){
        closeCrossActivity();
        goMarket(destinationUrl);
    }

    /**
     * 이동한다.
     */
    private void goMarket(String destinationUrl) {
        // ACTION_VIEW lets the system pick an app that handles the URL's scheme.
        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.setData(Uri.parse(destinationUrl));
        drivingActivity.startActivity(browse);
    }

    /**
     * crossActivity(WebView)를 종료한다.
     */
    private void closeCrossActivity(){
        // The reference is cleared even when it was already null, so a second call does nothing.
        if (crossActivity != null ) {
            crossActivity.finish();
        }
        crossActivity = null;
    }

    /**
     * Android Device 고유 ID를 반환한다.
     *
     */
    public static String getUniqueID(Context context){
        // Uses the application context, so any Context works, and returns the device's ANDROID_ID
        // secure setting.
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A null userKey or appKey is reported to the callback at once, and no request is sent.
     * Otherwise the keys are stored before the request so that makePostRequest sends them.
     * isStarted turns true only when the server returns HTTP 200. A failed start leaves the keys
     * stored and isStarted unchanged.
     */
    public void gameStart(String userKey, String appKey, final ApiCallback callback){
        if (userKey == null) {
            CSLog("error", "[ERROR] gameStart: userKey is null");
            if (callback != null) {
                callback.onCompleted("userKey 값이 필요합니다", null);
            }
            return;
        }
        if (appKey == null) {
            CSLog("error", "[ERROR] gameStart: appKey is null");
            if (callback != null) {
                callback.onCompleted("appKey 값이 필요합니다", null);
            }
            return;
        }
        this.userKey = userKey;
        this.appKey = appKey;
        CSLog("debug", "GameStart: userKey=[" + this.userKey + "] appKey=[" + this.appKey + "]");
        CSLog("debug", "GameStart: targetAndroidSDK=" + this.targetAndroidSDK );

        makePostRequest(API_GAME_START, null, new ApiCallback(){
            @Override
            public void onCompleted(String error, String data) {
                if (error != null) {
                    CSLog("debug", "getList: error=" + error );
                    if (callback != null) {
                        callback.onCompleted(error, data);
                    }
                } else {
                    CSLog("debug", "getList: data=" + data );
                    self.isStarted = true;
                    if (callback != null) {
                        callback.onCompleted(null, data);
                    }
                }
            }
        });
    }

    /**
     * 크로스쉑 API : 쇼킹 앱 목록을 조회한다.
     */
    public void getList(final ApiCallback callback){
        // Every API call except gameStart begins with this check, and the callback receives the
        // refusal synchronously, before the method returns.
        if (!isStarted) {
            if (callback != null) {
                callback.onCompleted("먼저 gameStart 호출이 필요합니다", null);
            }
            return;
        }
        CSLog("debug", "getList: " );
        makePostRequest(API_GET_LIST, null, new ApiCallback(){
            @Override
            public void onCompleted(String error, String data) {
                if (error != null) {
                    CSLog("debug", "getList: error=" + error );
                    if (callback != null) {
                        callback.onCompleted(error, data);
                    }
                } else {
                    CSLog("debug", "getList: data=" + data );
                    if (callback != null) {
                        callback.onCompleted(null, data);
                    }
                }
            }
        });

    }

    /**
     * 크로스쉑 API : 쇼킹앱 클릭시
     */
    public void click(String destAppKey, final ApiCallback callback){
        if (!isStarted) {
            if (callback != null) {
                callback.onCompleted("먼저 gameStart 호출이 필요합니다", null);
            }
            return;
        }
        // destAppKey goes into the body under that name, alongside the UserKey and AppKey that
        // makePostRequest adds.
        if (destAppKey == null) {
            CSLog("error", "[ERROR] click: destAppKey is null");
            if (callback != null) {
                callback.onCompleted("클릭한 AppKey 값이 필요합니다", null);
            }
            return;
        }
        CSLog("debug", "click: " );
        makePostRequest(API_CLICK, createMap("destAppKey", destAppKey), new ApiCallback(){
            @Override
            public void onCompleted(String error, String data) {
                if (error != null) {
                    CSLog("debug", "click: error=" + error );
                    if (callback != null) {
                        callback.onCompleted(error, data);
                    }
                } else {
                    CSLog("debug", "click: data=" + data );
                    if (callback != null) {
                        callback.onCompleted(null, data);
                    }
                }
            }
        });
    }

    /**
     * 크로스쉑 API : 쇼킹 앱사용시(유저가 랭킹을 조회한 시간)
     */
    public void rankingFeed(int rankingFeed, final ApiCallback callback){
        // The int overload rejects zero and negative values, then passes the decimal text to the
        // String overload, which checks the value again.
        if (rankingFeed <= 0) {
            CSLog("warning", "[WARNING] rankingFeed: rankingFeed=" + rankingFeed);
            if (callback != null) {
                callback.onCompleted("rankingFeed 매개변수값을 확인하여 주십시요", null);
            }
            return;
        }
        rankingFeed(Integer.toString(rankingFeed), callback);
    }

    public void rankingFeed(String rankingFeed, final ApiCallback callback){
        if (!isStarted) {
            if (callback != null) {
                callback.onCompleted("먼저 gameStart 호출이 필요합니다", null);
            }
            return;
        }
        // parseNumber maps non-numeric text to -1, so "abc", "" and " 5" are rejected, while "5"
        // passes and is sent exactly as given.
        if (rankingFeed == null || parseNumber(rankingFeed) <= 0) {
            CSLog("warning", "[WARNING] rankingFeed: rankingFeed=" + rankingFeed);
            if (callback != null) {
                callback.onCompleted("rankingFeed 매개변수값을 확인하여 주십시요", null);
            }
            return;
        }
        CSLog("info", "rankingFeed: ");
        makePostRequest(API_RANKING_FEED, createMap("rankingFeed", rankingFeed), new ApiCallback(){
            @Override
            public void onCompleted(String error, String data) {
                if (error != null) {
                    CSLog("error", "rankingFeed: error=" + error );
                    if (callback != null) {
                        callback.onCompleted(error, data);
                    }
                } else {
                    CSLog("debug", "rankingFeed: data=" +  data );
                    if (callback != null) {
                        callback.onCompleted(null, data);
                    }
                }
            }
        });
    }

    /**
     * 크로스쉑 API : 게임 피드
     */
    public void gameFeed(int feedType, String gameFeed, final ApiCallback callback){
        if (feedType <= 0) {
            CSLog("error", "[WARNING] gameFeed: feedType=" + Integer.toString(feedType));
            if (callback != null) {
                callback.onCompleted("게임피드 종류를 확인하여 주십시요", null);
            }
            return;
        }
        gameFeed(Integer.toString(feedType),gameFeed, callback);
    }

    /**
     * feedType must parse to a positive number. gameFeed only needs to be non-null, so an empty
     * string is sent as is.
     */
    public void gameFeed(String feedType, String gameFeed, final ApiCallback callback){
        if (!isStarted) {
            if (callback != null) {
                callback.onCompleted("먼저 gameStart 호출이 필요합니다", null);
            }
            return;
        }
        if (feedType == null || parseNumber(feedType) <= 0) {
            CSLog("error", "[WARNING] gameFeed: feedType=" + feedType);
            if (callback != null) {
                callback.onCompleted("게임피드 종류를 확인하여 주십시요", null);
            }
            return;
        }
        if (gameFeed == null) {
            CSLog("error", "[WARNING] gameFeed: gameFeed is null");
            if (callback != null) {
                callback.onCompleted("게임피드 값을 확인하여 주십시요", null);
            }
            return;
        }
        CSLog("debug", "gameFeed: ");
        makePostRequest(API_GAME_FEED, createMap("feedType", feedType, "gameFeed", gameFeed), new ApiCallback() {
            @Override
            public void onCompleted(String error, String data) {
                if (error != null) {
                    CSLog("error", "gameFeed: error=" + error );
                    if (callback != null) {
                        callback.onCompleted(error, data);
                    }
                } else {
                    CSLog("debug", "gameFeed: data=" + data );
                    if (callback != null) {
                        callback.onCompleted(null, data);
                    }
                }
            }
        });
    }

    /**
     * 크로스쉑 API : 보상완료
     */
    public void rewardCheck(int rewardClear, final ApiCallback callback){
        // Only 0 and 1 are accepted here.
        if (rewardClear < 0 || rewardClear > 1) {
            CSLog("info", "[WARNING] rewardCheck: rewardClear=" + Integer.toString(rewardClear));
            if (callback != null) {
                callback.onCompleted("보상완료 매개변수값을 확인하여 주십시요", null);
            }
            return;
        }
        rewardCheck( Integer.toString(rewardClear), callback);
    }

    public void rewardCheck(String rewardClear, final ApiCallback callback){
        if (!isStarted) {
            if (callback != null) {
                callback.onCompleted("먼저 gameStart 호출이 필요합니다", null);
            }
            return;
        }
        // Only text that parses to 0 or 1 passes. "01" parses to 1, so it is accepted and sent
        // unchanged as "01".
        if (rewardClear == null ||
                parseNumber(rewardClear) < 0 ||
                parseNumber(rewardClear) > 1) {
            CSLog("info", "[WARNING] rewardCheck: rewardClear=" + rewardClear);
            if (callback != null) {
                callback.onCompleted("보상완료 매개변수값을 확인하여 주십시요", null);
            }
            return;
        }
        CSLog("debug", "rewardCheck: ");
        makePostRequest(API_REWARD_CHECK, createMap("rewardClear", rewardClear), new ApiCallback(){
            @Override
            public void onCompleted(String error, String data) {
                if (error != null) {
                    CSLog("error", "rewardCheck: error=" + error );
                    if (callback != null) {
                        callback.onCompleted(error, data);
                    }
                } else {
                    CSLog("debug", "rewardCheck: data=" + data );
                    if (callback != null) {
                        callback.onCompleted(null, data);
                    }
                }
            }
        });
    }

    /**
     * 크로스 쇼킹 창을 띄운다.
     *
     * @param parentActivity  활성화된 activity
     */
    public void crossShock(Activity parentActivity){
        crossShock(parentActivity, null);
    }

    /**
     * drivingActivity is cleared first, so after a rejected call it stays null until a later call
     * succeeds.
     */
    public void crossShock(Activity parentActivity, final ApiCallback callback) {
        drivingActivity = null;

        if (!isStarted) {
            if (callback != null) {
                callback.onCompleted("먼저 gameStart 호출이 필요합니다", null);
            }
            CSLog("error", "먼저 gameStart 호출이 필요합니다");
            return;
        }
        if (parentActivity == null) {
            if (callback != null) {
                callback.onCompleted("매개변수 activity 값을 확인하여 주십시요", null);
            }
            CSLog("error", "매개변수 activity 값을 확인하여 주십시요");
            return;
        }

        drivingActivity = parentActivity;
        CSLog("debug", "crossShock: " );
        // make explicit intent:
        Intent crossShockIntent = new Intent(drivingActivity, CrossActivity.class);

        // If no activity matches the explicit intent, nothing is started, but the callback below
        // still receives (null, null). That result only means the launch was attempted.
        if(crossShockIntent.resolveActivity(drivingActivity.getPackageManager()) != null){
            drivingActivity.startActivity(crossShockIntent);
        }

        if (callback != null) {
            callback.onCompleted(null,null);
        }
    }

    /*
     * API 사용을 위한 기본 구현 비동기 POST Request
     */
    public void makePostRequest(String api, Map<String, String> params, ApiCallback listener) {

        // When params is given, that same map receives UserKey and AppKey, so the caller's map is
        // changed. Keys already present are kept, not overwritten. Before gameStart has run, both
        // values are null and getParam sends them as the text "null".
        Map<String, String> postParams = new HashMap<>();
        String url = API_BASE_URL + api;

        CSLog("debug", "makeAsyncPostRequest: POST[" + API_BASE_URL + api + "] UserKey=[" + getUserKey() + "] AppKey=[" + getAppKey() + "]");

        if (params != null) {
            postParams = params;
        }
        if (!postParams.containsKey("UserKey")) {
            postParams.put("UserKey", getUserKey());
        }
        if (!postParams.containsKey("AppKey")) {
            postParams.put("AppKey", getAppKey());
        }
        // execute returns at once and the listener runs later on the main thread, so the END log
        // below is printed before any response arrives.
        new PostTask(listener).setParams(postParams).execute(url);

        CSLog("debug", "makeAsyncPostRequest: POST[" + API_BASE_URL + api + "] ... END");
    }

    /*
     *  숫자가 아닌 문자열은 -1 로 읽는 헬퍼함수
     */
    private static int parseNumber(String val){
        // Any text that is not an int, including digits beyond the int range, becomes -1, which
        // every caller treats as invalid.
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /*
     *  Map 변수 생성을 위한 헬퍼함수
     */
    protected static Map<String, String> createMap(String key, String val){
        // A null val is stored as is. The API methods reject null arguments before they reach this
        // helper.
        Map<String, String> map = new HashMap<>();
        map.put(key, val);
        return map;
    }

    /**
     * Two distinct keys give two entries. Equal keys would leave only the second value.
     */
    protected static Map<String, String> createMap(String key1, String val1, String key2, String val2){
        Map<String, String> map = new HashMap<>();
        map.put(key1, val1);
        map.put(key2, val2);
        return map;
    }
}
