/*
 * Hosts a WebView that loads the url intent extra and links the page to native features. Page
 * scripts reach the activity through MyJavascriptInterface, registered as injectedObject: they can
 * close the screen, read and store a token in private preferences, open PDFActivity and start a
 * WeChat webpage share. The WebViewClient sends payment and app-launch links to external intents
 * and loads other URLs in place. The file-chooser hooks park the page's callback in one of two
 * fields and open the system image picker, and onActivityResult passes the picked URIs back before
 * clearing that field.
 */
package com.telrinor.guangyan.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telrinor.guangyan.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * H5访问Activity
 */
public class H5Activity extends AppCompatActivity {

  static final String TAG = "H5Activity";

  /**
   * WebView相关
   */
  private ValueCallback<Uri> mUploadCallbackBelow;
  /**
   * Set by takePhoto5 and answered by chooseAbove, which nulls it afterwards so a later result
   * cannot reach a stale page callback.
   */
  private ValueCallback<Uri[]> mUploadCallbackAboveL;
  /**
   * Both chooser paths use this one request code; onActivityResult tells them apart only by which
   * callback field is non-null.
   */
  private int REQUEST_CODE = 65365;
  /**
   * Handed to the page when the picker returns RESULT_OK with no data Intent, and sent to the
   * media scanner by updatePhotos.
   */
  private Uri imageUri;

  /**
   * Package-private so MyJavascriptInterface can run script in it; set in onCreate and used by
   * onResume, onPause, onBackPressed and onDestroy.
   */
  WebView mWebView;

  /**
   * Created in onCreate from the wx_app_id string resource and nulled in onDestroy, after which
   * shareWeChat returns without sending.
   */
  private IWXAPI api;

  public static class MyJavascriptInterface {
    /**
     * Key for the token inside the h5_config preferences file.
     */
    private static final String TK = "H5_TK";
    private final H5Activity activity;
    /**
     * Opened once through newSP, so the script getter and setter share the same store.
     */
    private final SharedPreferences mSharedPreferences;

    public MyJavascriptInterface(H5Activity activity) {
      this.activity = activity;
      this.mSharedPreferences = MyJavascriptInterface.newSP(activity);
    }

    /**
     * Static, so it works on any store from newSP without a bridge instance; apply() updates the
     * in-memory copy at once and writes to disk in the background.
     */
    public static void setSrToken(SharedPreferences sp, String token) {
      sp.edit().putString(TK, token).apply();
    }

    /**
     * MODE_PRIVATE keeps the h5_config file to this app.
     */
    public static SharedPreferences newSP(Context context) {
      return context.getSharedPreferences("h5_config", Context.MODE_PRIVATE);
    }

    /**
     * H5调用返回按钮
     */
    @JavascriptInterface
    public void backClick() {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Log.i(TAG, "js call backClick");
          activity.finish();
        }
      });
    }

    /**
     * H5调用获取token 返回 js调用 getSrTokenCall(token);
     */
    @JavascriptInterface
    public void getSrToken() {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          Log.i(TAG, "js call getSrToken");
          // An unset key yields the "" default, and the null check below also turns null into an
          // empty argument.
          String token = mSharedPreferences.getString(TK, "");
          // Replies by calling the page's global getSrTokenCall with the token as a single-quoted
          // literal; token abc gives javascript:getSrTokenCall('abc').
          String jsCode = "javascript:getSrTokenCall('" + (token != null ? token : "") + "')";
          Log.i(TAG, "java call,jsCode:");
          // evaluateJavascript exists from KITKAT and its returned value is ignored; older
          // versions run the same javascript: URL through loadUrl.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.mWebView.evaluateJavascript(jsCode, new ValueCallback<String>() {
              @Override
              public void onReceiveValue(String value) {
              }
            });
          } else {
            activity.mWebView.loadUrl(jsCode);
          }
        }
      });
    }

    @JavascriptInterface
    public void setSrToken(String tk) {
      Log.i(TAG, "js call setSrToken");
      // Not posted to the UI thread because it touches only preferences; it hands off to the
      // static overload with the shared store.
      setSrToken(mSharedPreferences, tk);
    }

    @JavascriptInterface
    public void browsePDF(final String url) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          // PDFActivity reads this pdf_url extra and downloads the file.
          Intent intent = new Intent(activity, PDFActivity.class);
          intent.putExtra("pdf_url", url);
          activity.startActivity(intent);
        }
      });
    }

    @JavascriptInterface
    public void shareWeChat(final String title, final String subtitle, final String url) {
      // Runs the activity's private shareWeChat on the UI thread, where its Toast can be shown.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          //分享微信
          activity.shareWeChat(title, subtitle, url);
        }
      });
    }
  }


  /**
   * Opens the system content picker for images; chooseMode 5 allows several items and any other
   * value allows one. The result returns to onActivityResult under REQUEST_CODE.
   */
  private void navigatePictureSelector(int chooseMode) {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    if (chooseMode == 5) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    startActivityForResult(intent, REQUEST_CODE);
  }

  /**
   * Returns the url extra, or null when there is no Intent or extra; used as the first page and as
   * the Referer for tenpay pages.
   */
  String getIntentUrl() {
    Intent intent = this.getIntent();
    if (null != intent) {
      return intent.getStringExtra("url");
    }
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_h5);

    // Created before the page loads, so share calls from the page find api already set.
    api = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id));

    mWebView = getWebView();
    String url = getIntentUrl();
    // With no url extra the WebView stays blank.
    if (url != null) {
      mWebView.loadUrl(url);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private WebView getWebView() {
    WebView mWebView = findViewById(R.id.webview);

    // 初始化和设置WebView
    WebSettings set = mWebView.getSettings();
    set.setUseWideViewPort(true); // For Large Screen
    set.setLoadWithOverviewMode(true); // For Large Screen
    set.setDomStorageEnabled(true);
    set.setDefaultTextEncodingName("UTF-8");

    set.setAllowContentAccess(true); // 是否可访问Content Provider的资源
    set.setAllowFileAccess(true);    // 是否可访问本地文件
    set.setAllowFileAccessFromFileURLs(false); // 是否允许通过file url加载的Javascript读取其他的本地文件
    set.setAllowUniversalAccessFromFileURLs(false);// 是否允许通过file url加载的Javascript可以访问其他的源(包括http、https等源)

    // Required for the injectedObject bridge and the page's getSrTokenCall reply to run.
    set.setJavaScriptEnabled(true);

    set.setSupportZoom(true); // 设置是否支持缩放

    //此处为字体大小，缩放比例
    set.setTextZoom(100);

    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String urlNewString) {
        // Payment deep links open in the installed app through ACTION_VIEW; if nothing handles
        // them the exception is swallowed and the current page stays.
        if (urlNewString.startsWith("alipays://platformapi/startApp?")
          || urlNewString.startsWith("weixin://wap/pay?")) {
          try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlNewString));
            startActivity(intent);
          } catch (Exception ex) {
          }
        } else if (urlNewString.contains("wx.tenpay.com")) {
          // The first page URL is sent as Referer; with no url extra the header map stays empty.
          String refer = getIntentUrl();
          HashMap<String, String> extraHeaders = new HashMap<>(1);
          if (null != refer) {
            extraHeaders.put("Referer", refer);
          }
          // 带上 Referer 头加载微信支付页面
          webView.loadUrl(urlNewString, extraHeaders);
        } else if (urlNewString.contains("platformapi/startapp")) {
          try {
            // URI_INTENT_SCHEME turns an intent: URL into an Intent; adding BROWSABLE and clearing
            // the component limits it to activities that accept browser links instead of a named
            // component.
            Intent intent = Intent.parseUri(urlNewString, Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            H5Activity.this.startActivity(intent);
          } catch (Exception ex) {
          }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && urlNewString.contains("platformapi") && urlNewString.contains("startapp")) {
          try {
            Intent intent = Intent.parseUri(urlNewString, Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            H5Activity.this.startActivity(intent);
          } catch (Exception ex) {
          }
        } else if (urlNewString.contains("download")) {
          // Any other URL containing download leaves the WebView for whichever app views it.
          Uri uri = Uri.parse(urlNewString);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
        } else {
          // Remaining URLs load in this WebView, so back navigation stays inside it.
          webView.loadUrl(urlNewString);
        }
        return true;
      }
    });
    /**
     * HTTPS页面可加载HTTP的图片等被动内容，不加载HTTP脚本
     */
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    // The page reaches the bridge as window.injectedObject, for example
    // injectedObject.getSrToken().
    mWebView.addJavascriptInterface(new MyJavascriptInterface(this), "injectedObject");

    mWebView.setWebChromeClient(new WebChromeClient() {

      // The openFileChooser overloads carry no @Override; each one ends in takePhoto with a
      // single-URI callback.
      private void openFileChooser(ValueCallback<Uri> valueCallback) {
        Log.e("WangJ", "运行方法 openFileChooser-1");
        takePhoto(valueCallback);
      }

      public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        Log.e("WangJ", "运行方法 openFileChooser-2 (acceptType: " + acceptType + ")");
        this.openFileChooser(valueCallback);
      }

      public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        Log.e("WangJ", "运行方法 openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture + ")");
        this.openFileChooser(valueCallback);
      }

      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Log.e("WangJ", "运行方法 onShowFileChooser");
        takePhoto5(filePathCallback, fileChooserParams);
        return true;
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
      }
    });
    return mWebView;
  }

  /**
   * Keeps the single-URI callback for chooseBelow and always opens the picker for one item.
   */
  private void takePhoto(ValueCallback<Uri> valueCallback) {
    mUploadCallbackBelow = valueCallback;
    int chooseMode = 1;
    navigatePictureSelector(chooseMode);
  }

  /**
   * Keeps the array callback for chooseAbove; an input that allows multiple files turns on
   * EXTRA_ALLOW_MULTIPLE through chooseMode 5.
   */
  private void takePhoto5(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
    mUploadCallbackAboveL = filePathCallback;
    int chooseMode = 1;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
      && fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {//获取Html 上传标签属性值
      chooseMode = 5;//多选
    }

    navigatePictureSelector(chooseMode);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The array callback is checked first; if both fields were set, only that one would be
    // answered.
    if (requestCode == REQUEST_CODE && mUploadCallbackAboveL != null) {
      chooseAbove(resultCode, data);
    } else if (requestCode == REQUEST_CODE && mUploadCallbackBelow != null) {
      chooseBelow(resultCode, data);
    }
  }

  /**
   * Answers with the picked URI on success, null on cancel or a missing URI, and imageUri when
   * success brings no Intent.
   */
  private void chooseBelow(int resultCode, Intent data) {
    Log.e("WangJ", "返回调用方法--chooseBelow");
    if (RESULT_OK == resultCode) {
      updatePhotos();
      if (data != null) {
        // 这里只需要拿到单个URI
        Uri uri = data.getData();
        if (uri != null) {
          Log.e("WangJ", "系统返回URI：" + uri.toString());
          mUploadCallbackBelow.onReceiveValue(uri);
        } else {
          mUploadCallbackBelow.onReceiveValue(null);
        }
      } else {
        Log.e("WangJ", "自定义结果：" + imageUri.toString());
        mUploadCallbackBelow.onReceiveValue(imageUri);
      }
    } else {
      mUploadCallbackBelow.onReceiveValue(null);
    }
    mUploadCallbackBelow = null;
  }

  /**
   * On LOLLIPOP and later, a multi-select result comes in ClipData and a single pick in the data
   * string: three images give a three-element array, one image a one-element array, neither gives
   * null. Older versions read getData.
   */
  private void chooseAbove(int resultCode, Intent data) {
    Log.e("WangJ", "返回调用方法--chooseAbove");
    if (RESULT_OK == resultCode) {
      updatePhotos();
      if (data != null) {
        // 这里要注意安卓5.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          String dataString = data.getDataString();
          ClipData clipData = data.getClipData();
          Uri[] results = null;
          if (clipData != null) {
            results = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipData.getItemCount(); i++) {
              ClipData.Item item = clipData.getItemAt(i);
              results[i] = item.getUri();
            }
            // 回调给webview
            mUploadCallbackAboveL.onReceiveValue(results);
          } else if (dataString != null) {
            results = new Uri[]{Uri.parse(dataString)};
            // 回调给webview
            mUploadCallbackAboveL.onReceiveValue(results);
          } else {
            mUploadCallbackAboveL.onReceiveValue(null);
          }
        } else {
          // 这里就是单选图片
          Uri uri = data.getData();
          if (uri != null) {
            Uri[] results = new Uri[]{uri};
            for (int i = 0; i < results.length; i++) {
              Log.e("WangJ", "系统返回URI：" + results[i].toString());
            }
            // 回调给webview
            mUploadCallbackAboveL.onReceiveValue(results);
          } else {
            // 回调给webview
            mUploadCallbackAboveL.onReceiveValue(null);
          }
        }
      } else {
        Log.e("WangJ", "自定义结果：" + imageUri.toString());
        mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
      }
    } else {
      mUploadCallbackAboveL.onReceiveValue(null);
    }
    mUploadCallbackAboveL = null;
  }

  /**
   * Asks the media scanner to index imageUri; called on every successful pick before the page is
   * answered.
   */
  private void updatePhotos() {
    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    intent.setData(imageUri);
    sendBroadcast(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Pairs with onPause so the WebView restarts work it paused while the activity was hidden.
    mWebView.onResume();
  }

  @Override
  protected void onPause() {
    // The WebView pauses before the activity's own onPause, the reverse of the onResume order.
    mWebView.onPause();
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView history first and leaves the activity only when no history is
    // left.
    if (mWebView.canGoBack()) {
      mWebView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    this.api = null;
    // api is nulled first, so a share posted late stops at its null check; the WebView is
    // destroyed before super.onDestroy and must not be used after.
    mWebView.destroy();
    super.onDestroy();
  }

  /**
   * 分享到微信
   *
   * @param webTitle
   * @param webDescription
   * @param webpageUrl
   */
  private void shareWeChat(String webTitle, String webDescription, String webpageUrl) {
    // Returns silently once onDestroy has nulled api.
    if (this.api == null) {
      return;
    }
    if (!this.api.isWXAppInstalled()) {
      Toast.makeText(this, "您还没有安装微信", Toast.LENGTH_SHORT).show();
      return;
    }
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = webpageUrl;
    WXMediaMessage msg = new WXMediaMessage(webpage);
    msg.title = webTitle;
    msg.description = webDescription;

    // The thumbnail is the ic_share_logo mipmap decoded to a Bitmap.
    msg.setThumbImage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_logo));

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("webpage");
    req.message = msg;
    // WXSceneSession sends the card to a chat session.
    req.scene = SendMessageToWX.Req.WXSceneSession;
    this.api.sendReq(req);
  }

  /**
   * Appends System.currentTimeMillis to type, giving webpage followed by the millis digits, or the
   * millis alone when type is null; two calls in the same millisecond get the same id.
   */
  private String buildTransaction(final String type) {
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
  }
}
