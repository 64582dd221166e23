/*
 * Robolectric tests of H5Activity started with a url extra. They check the page it loads and its
 * mixed-content setting, and the JavaScript bridge's token, PDF, share and back calls. They also
 * check how shouldOverrideUrlLoading routes custom schemes, payment pages and plain links, and how
 * the back key behaves. Finally, they check how the file chooser hands the picked URIs, or null on
 * cancel, to the page's callback.
 */
package com.example.bazi_flutter_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telrinor.guangyan.activity.H5Activity;
import com.telrinor.guangyan.activity.PDFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** H5Activity loads its page, answers the JS bridge, routes links, picks files, goes back. */
@RunWith(RobolectricTestRunner.class)
public class H5Test {
    /**
     * Passed as the url extra; later checked as the loaded URL and as the Referer sent with
     * payment pages.
     */
    private static final String PAGE = "https://example.org/page";

    private H5Activity activity;
    private WebView webView;

    /**
     * Each test calls this first. It sets the activity and webView fields and returns the
     * WebView's shadow, which records loads, scripts and clients.
     */
    private ShadowWebView start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5Activity.class).putExtra("url", PAGE);
        activity = Robolectric.buildActivity(H5Activity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        return shadowOf(webView);
    }

    @Test
    public void loadsPageAndAnswersBridge() {
        ShadowWebView web = start();
        assertEquals(PAGE, web.getLastLoadedUrl());
        // The bridge is open to the page's scripts, so a secure page loads none over plain HTTP.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        // injectedObject is the name under which the page's scripts reach the bridge.
        H5Activity.MyJavascriptInterface js = (H5Activity.MyJavascriptInterface) web.getJavascriptInterface("injectedObject");

        js.setSrToken("t1");
        js.getSrToken();
        // The bridge posts its work to the main looper, so each call is followed by idle before
        // its effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // getSrToken answers by evaluating getSrTokenCall with the token stored just before.
        assertEquals("javascript:getSrTokenCall('t1')", web.getLastEvaluatedJavascript());

        js.browsePDF("https://example.org/a.pdf");
        shadowOf(Looper.getMainLooper()).idle();
        // browsePDF opens PDFActivity with the address as its pdf_url extra.
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("https://example.org/a.pdf", pdf.getStringExtra("pdf_url"));

        js.shareWeChat("title", "sub", PAGE);
        shadowOf(Looper.getMainLooper()).idle();
        // With the sharing app absent, shareWeChat only shows a toast.
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        assertFalse(activity.isFinishing());
        js.backClick();
        shadowOf(Looper.getMainLooper()).idle();
        // backClick finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routesLinks() {
        ShadowWebView web = start();
        String pay = "weixin://wap/pay?prepayid=1";
        // A non-http scheme is handled by the app: the method returns true and starts an
        // ACTION_VIEW intent for the same URI.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, pay));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(pay), outside.getData());

        String tenpay = "https://wx.tenpay.com/cgi-bin/pay?id=2";
        // A tenpay page stays in the WebView but is loaded with the current page as its Referer.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, tenpay);
        assertEquals(tenpay, web.getLastLoadedUrl());
        assertEquals(PAGE, web.getLastAdditionalHttpHeaders().get("Referer"));

        String plain = "https://example.org/next";
        web.getWebViewClient().shouldOverrideUrlLoading(webView, plain);
        assertEquals(plain, web.getLastLoadedUrl());
        // A plain https link is loaded in place and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        web.setCanGoBack(true);
        // When there is history to go back to, the back key steps back in the WebView and leaves
        // the activity open.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileInputHandsPickedUrisOrNull() {
        ShadowWebView web = start();
        List<Uri[]> answers = new ArrayList<>();
        // Collects every value the page's callback receives, so both the number of calls and their
        // values can be checked.
        ValueCallback<Uri[]> callback = answers::add;
        ShadowActivity shadow = shadowOf(activity);

        web.getWebChromeClient().onShowFileChooser(webView, callback, new Params());
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker allows multiple selection, matching the multiple mode that Params reports.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://media/images/1");
        Uri b = Uri.parse("content://media/images/2");
        // Two picks arrive as ClipData rather than as the intent's data, and come back as one
        // array in pick order.
        ClipData clip = ClipData.newRawUri("images", a);
        clip.addItem(new ClipData.Item(b));
        Intent data = new Intent();
        data.setClipData(clip);
        shadow.receiveResult(picker, Activity.RESULT_OK, data);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));

        web.getWebChromeClient().onShowFileChooser(webView, callback, new Params());
        picker = shadow.getNextStartedActivityForResult().intent;
        // A cancelled pick still calls back, with null, so the page is not left waiting for an
        // answer.
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    /**
     * Minimal chooser parameters: multiple image files and no capture. createIntent returns null,
     * so the picker intent checked above is built by the activity itself.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN_MULTIPLE;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }
}
