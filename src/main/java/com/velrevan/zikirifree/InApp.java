/*
 * Bridges in-app billing between native game code and an IabHelper, with a backend server
 * confirming purchases. configure builds the helper with a key from native code and, once setup
 * succeeds, queries inventory so that owned products are consumed or re-verified. buyProduct
 * stores the user key, SKU and payload in static fields and launches the purchase flow. The
 * activity result must be forwarded through onActivityResult so the helper can fire
 * mPurchaseFinishedListener. A successful purchase is posted to a verification script, consumable
 * items are then consumed and confirmed with a second request, and each outcome ends in
 * cplusCallBuyProductMethod, either as SKU, JSON and signature or as an "Error : <code>" text.
 */
package com.velrevan.zikirifree;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velrevan.iab.IabHelper;
import com.velrevan.iab.IabResult;
import com.velrevan.iab.Inventory;
import com.velrevan.iab.Purchase;

import java.util.List;

import org.apache.http.util.EncodingUtils;

public class InApp {

  private final static String TAG = "InApp_TAG";
  private static Context context = null;
  private static AppActivity app = null;
  private static InApp instance = null;
  private static final int REQUEST_ACHIEVEMENTS = 10000;
  private static final int REQUEST_LEADERBOARDS = 10001;
  private static final int REQUEST_LEADERBOARD = 10002;


  boolean isBuyProduct = false;
  // The helper object
  static IabHelper mHelper;
  /**
   * SKU, payload and user key of the latest buyProduct call, kept static so the UI-thread runnable
   * and later server requests can read them; m_nUserKeyNo stays 0 until buyProduct has run, so
   * inventory restores at startup send 0.
   */
  static String m_strItemId;
  static String m_strPayload;
  static int m_nUserKeyNo;

  final int RC_REQUEST = 10001;
  int puchase_item_idx = 0 ;
  /**
   * Lazily creates the single instance on first call; later calls return the same object.
   */
  public static InApp getInstance() {
    if(instance == null) {
      instance = new InApp();
    }
    return instance;
  }

  /**
   * context is cast to AppActivity without a check, so any other Context type throws
   * ClassCastException here, and every static method depends on this call having run. Setup is
   * asynchronous: inventory is queried only when it succeeds, and a failed setup returns without
   * notifying native code.
   */
  public void configure(Context context) {
    this.context = context;
    this.app = (AppActivity) context;

    // The key comes from an instance native method, so configure has to run on an object, unlike
    // the static native calls.
    String base64EncodedPublicKey = cplusCallGetIAPKey();

    mHelper = new IabHelper(app, base64EncodedPublicKey);
    mHelper.enableDebugLogging(true, TAG);

    // Query inventory for Product check
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "Setup finished.");

        if (!result.isSuccess()) {
          // Oh noes, there was a problem.
          return;
        }

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        Log.d(TAG, "Setup successful. Querying inventory.");
        mHelper.queryInventoryAsync(mGotInventoryListener);
      }
    });

  }


  /**
   * Returns null until getInstance has created the instance.
   */
  public static Object getClassObject() {
      return instance;
  }

  /**
   * Concatenates the char-string form of each signing certificate of the package, with no
   * separator; returns an empty string when the lookup throws or no signatures are present.
   */
  public static String getRetrieveSignature() {
    StringBuffer strbuf = new StringBuffer();
    try {
      Signature[] sigs = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
      if(sigs != null) {
        for(Signature sig : sigs) {
          strbuf.append(sig.toCharsString());
        }
      }
    } catch(Exception e) {
      Log.e(TAG, "signature error", e);
    }
    return strbuf.toString();
  }

  /**
   * Joins the names of running processes visible to the app, each followed by ';', so "a" and "b"
   * give "a;b;"; a null list or a null name adds nothing.
   */
  public static String getRetrieveProcesses() {
    ActivityManager actMng = (ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> list =
      actMng.getRunningAppProcesses();
    StringBuffer strbuf = new StringBuffer();
    if (list != null) {
      try {
        for(ActivityManager.RunningAppProcessInfo rap : list) {
          if(rap.processName != null) {
            strbuf.append(rap.processName).append(';');
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "getRetrieveProcesses error", e);
      }
    }
    return strbuf.toString();
  }

  /**
   * Type 0 shows the signature failure message and any other value shows the process failure
   * message. The process is then killed from a background thread after 2000 ms, which leaves the
   * UI thread free to draw the toast first.
   */
  public static void destroyApp(int type) {
    if(type == 0) {
      Toast.makeText(app, "초기화를 실패했습니다.(Signature Fail)", Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(app, "초기화를 실패했습니다.(Processes Fail)", Toast.LENGTH_LONG).show();
    }
    Thread timer = new Thread() {
      public void run() {
        try {
          sleep(2000);
          app.moveTaskToBack(true);
          android.os.Process.killProcess(android.os.Process.myPid());
          System.exit(0);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    };
    timer.start();
  }
  // Listener that's called when a purchase flow finishes
  static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    // A failure reports "Error : " followed by the helper's response code. A success goes to
    // server verification as a new purchase, with restore flag "0".
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

      if (result.isFailure()) {
        Log.d(TAG, "결제 에러");
        cplusCallBuyProductMethod("Error : "+ result.getResponse(), "", "");
        return;
      } else {
        CheckVerifyDeveloperPayload(purchase, false);
      }
    }
  };

  static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    // Checks product indexes 0 to 5. An owned consumable (index 1 to 5) is consumed at once,
    // without server verification. An owned index-0 product is re-verified with restore flag "1".
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      Log.d(TAG, "인벤토리 상품 체크 시작 " );
      if (result.isFailure()) {
        // handle error here
        cplusCallBuyProductMethod("Error : "+ result.getResponse(), "", "");
      } else {
        Log.d(TAG, "인벤토리 상품 체크 성공");
        if(inventory != null) {
          for(int i = 0; i < 6; i++) {
            Purchase purchase = inventory.getPurchase(cplusCallGetProductID(i));
            if(purchase != null) {
              Log.d(TAG, "인벤토리 상품 처리 :" + i);
              if (isConsumable(purchase)) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
              } else if (inventory.hasPurchase(cplusCallGetProductID(i))){
                CheckVerifyDeveloperPayload(inventory.getPurchase(cplusCallGetProductID(i)), true);
              }
            }
          }
        }
        Log.d(TAG, "인벤토리 상품 처리 종료");
      }
    }
  };

  static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
    new IabHelper.OnConsumeFinishedListener() {
      // On consume success, sends the user key, SKU and payload by GET to the result script. A
      // body of "1" delivers SKU, JSON and signature to native code. "Error : noResult" maps to
      // -4886, any other body maps to -4884, and a network failure maps to -4889. A failed consume
      // reports the helper's response code.
      public void onConsumeFinished(Purchase purchase, IabResult result) {
        Log.d(TAG, "소모완료. Purchase: " + purchase + ", result: " + result);

        if (result.isSuccess()) {
          AsyncHttpClient client = new AsyncHttpClient();
          RequestParams sendParams = new RequestParams();

          sendParams.put("userKeyNo", m_nUserKeyNo);
          sendParams.put("productId", purchase.getSku());
          sendParams.put("payload", purchase.getDeveloperPayload());
          String url = InApp.getUrl() + "/php/getPurchaseResultGoogleIAB.php";

          client.get(url, sendParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
              // The body is decoded as UTF-8 and compared exactly, so a trailing newline makes "1"
              // fall through to the -4884 branch.
              String result = EncodingUtils.getString(responseBody, 0, responseBody.length, "UTF-8");
              Log.d(TAG, "purchase result : " + result);
              if (result.equals("Error : noResult")) {
                Log.d(TAG, "DB에 결제한 정보가 없습니다");
                cplusCallBuyProductMethod("Error : -4886", "" , "");
              } else if (result.equals("1")){
                cplusCallBuyProductMethod(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature() );
                Log.d(TAG, "소모 성공");
              } else {
                Log.d(TAG, "결과값이상");
                cplusCallBuyProductMethod("Error : -4884", "", "");
              }
            }
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, java.lang.Throwable error) {
              Log.d(TAG, "결과정보 전송 에러");
              cplusCallBuyProductMethod("Error : -4889", "", "");
            }
          });
        }
        else {
          cplusCallBuyProductMethod("Error : "+ result.getResponse(), "", "");
        }
        Log.d(TAG, "소모 과정 완료");
      }
    };

  /**
   * On errors, data carries the message and the other two arguments are empty strings.
   */
  private static native void cplusCallBuyProductMethod(String data, String signature, String detailData);
  private native String cplusCallGetIAPKey();
  /**
   * Both loops in this class assume product indexes 0 to 5.
   */
  private static native String cplusCallGetProductID(int idx);

  static String urlPrefix = "https://game-server.example/";


  public static String getUrl() {
    return urlPrefix;
  }

  /**
   * Re-runs the inventory query on the UI thread; mHelper must already be set by configure.
   */
  public static void queryInventoryAsync(){
    app.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mHelper.queryInventoryAsync(mGotInventoryListener);
      }
    });
  }

  /**
   * Each call overwrites the stored fields, and the later verification and consume requests read
   * whatever values are current. Request code 4885 is passed to the helper, which recognizes the
   * result when onActivityResult forwards it.
   */
  public static void buyProduct(int userKeyNo, String sku, String payload) {
    m_strItemId = sku;
    m_strPayload = payload;
    m_nUserKeyNo = userKeyNo;
    Log.d(TAG, "결제 요청 userKeyNo : " + m_nUserKeyNo + "   sku : " + m_strItemId + "     payload : " + m_strPayload );
    app.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mHelper.launchPurchaseFlow(app, m_strItemId, 4885, mPurchaseFinishedListener, m_strPayload);
      }
    });
  }

  // 구매에 대한 무결성 체크
  static void CheckVerifyDeveloperPayload(Purchase purchase, boolean isRestore) {
    // Posts order details, token, JSON, signature, user key, "android" and the restore flag. Only
    // a body of "1" counts as verified. Any other body or a network failure reports "Error :
    // -4885", because concatenating the int -4885 yields that text. Verified consumables go to
    // consumeAsync, whose listener confirms with the server again. Non-consumables go straight to
    // native code.
    AsyncHttpClient client = new AsyncHttpClient();
    String url = InApp.getUrl() + "/php/verificationGoogleIAB.php";

    RequestParams sendParams = new RequestParams();
    sendParams.put("orderId", purchase.getOrderId());
    sendParams.put("packageName", purchase.getPackageName());
    sendParams.put("productId", purchase.getSku());
    sendParams.put("purchaseTime", purchase.getPurchaseTime());
    sendParams.put("purchaseState", purchase.getPurchaseState());
    sendParams.put("developerPayload", purchase.getDeveloperPayload());
    sendParams.put("purchaseToken", purchase.getToken());
    sendParams.put("userKeyNo", m_nUserKeyNo);
    sendParams.put("purchaseJson", purchase.getOriginalJson());
    sendParams.put("signature", purchase.getSignature());
    sendParams.put("os", "android");
    sendParams.put("restore", isRestore ? "1":"0");

    Log.d(TAG, "=============================================================");
    Log.d(TAG, "url : " + url);
    Log.d(TAG, "Purchase :  : " + purchase.toString());
    Log.d(TAG, "=============================================================");
    Log.d(TAG, "sendParams : " + sendParams.toString());
    client.post(url, sendParams, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
        String result = EncodingUtils.getString(responseBody, 0, responseBody.length, "UTF-8");
        Log.d(TAG, "아이템 무결성 체크 성공 : " + result);
        if (result.equals("1")){
          //맞으면 소모품 소모.
          if (isConsumable(purchase)){
            Log.d(TAG, "아이템 소모 요청 " + purchase.getSku());
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
          }else {
            Log.d(TAG, "비 소모아이템 적용 ");
            cplusCallBuyProductMethod(purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature() );
          }
        } else {
          //다르면 실패
          cplusCallBuyProductMethod("Error : "+ -4885, "", "");
        }
      }
      @Override
      public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, java.lang.Throwable error) {
        Log.d(TAG, "verification error : " + statusCode + " : " + headers + " : " + responseBody + " : " + error );
        cplusCallBuyProductMethod("Error : "+ -4885, "" , "");
      }
    });
  }



  /**
   * Returns true only when the helper exists and claims the result. A null helper, before
   * configure or after onDestroy, yields false so that the activity handles the result itself.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    // Pass on the activity result to the helper for handling
    if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
      // not handled, so handle it ourselves (here's where you'd
      // perform any handling of activity results not related to in-app
      // billing...
      return false;
    }
    else {
      Log.d(TAG, "onActivityResult handled by IABUtil.");
      return true;
    }
  }

  /**
   * The null check makes repeated calls harmless, and onActivityResult returns false afterwards.
   */
  public void onDestroy() {
    Log.d(TAG, "Destroying helper.");
    if (mHelper != null) {
      mHelper.dispose();
      mHelper = null;
    }
  }

  /**
   * True when the SKU matches the product ID at any index from 1 to 5; index 0 never counts. For
   * example, a SKU equal to ID(0) gives false and one equal to ID(3) gives true. Calls native code
   * up to six times per check.
   */
  public static boolean isConsumable(Purchase item) {
    for(int i = 0; i < 6; i++) {
      if(cplusCallGetProductID(i).equals(item.getSku()) && i > 0){
        return true;
      }
    }
    return false;
  }
}
