/*
 * Tests two screens under Robolectric. The first test starts PDFActivity against a local HTTP
 * server from Host.serve. A missing path must end in a failure toast, the served document must
 * load with two pages, and the back button must finish the activity. The second test clears any IM
 * login, then drives Main2Activity through its text fields and buttons: an empty user id does not
 * log in, alice logs in and creates a group, and bob joins it and sends a message. That message
 * reaches the group only after three seconds of main-looper time.
 */
package com.example.bazi_flutter_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.github.barteksc.pdfviewer.PDFView;
import com.sun.net.httpserver.HttpServer;
import com.telrinor.guangyan.activity.PDFActivity;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** PDFActivity downloads into the PDF view; Main2Activity drives the IM service. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Two objects match "/Type /Page" and the third is "/Pages", which the stub PDFView's pattern
     * skips, so the expected page count is 2.
     */
    private static final byte[] PDF = ("%PDF-1.4\n1 0 obj << /Type /Pages /Count 2 >> endobj\n"
            + "2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n%%EOF\n")
            .getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Used for both the failing and the succeeding load, so each path must end by hiding
     * progress_bar.
     */
    private static PDFActivity openPdf(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class).putExtra("pdf_url", url);
        PDFActivity activity = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
        View bar = activity.findViewById(R.id.progress_bar);
        // Checks up to 500 times, with Host.idle(10) between checks, and stops as soon as the bar
        // is GONE.
        for (int i = 0; i < 500 && bar.getVisibility() != View.GONE; i++) {
            Host.idle(10);
        }
        // Fails the test if the bar is still shown after the last check.
        assertEquals(View.GONE, bar.getVisibility());
        return activity;
    }

    @Test
    public void pdfDownloadsIntoViewFailsWithToastAndGoesBack() throws Exception {
        // Only /doc.pdf is registered with the PDF bytes; the request for /missing.pdf below is
        // expected to fail.
        HttpServer server = Host.serve("/doc.pdf", PDF, new AtomicInteger());
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            openPdf(base + "/missing.pdf");
            assertEquals("加载失败...", ShadowToast.getTextOfLatestToast());

            PDFActivity activity = openPdf(base + "/doc.pdf");
            // The 2 is the count of page objects in PDF.
            assertEquals(2, ((PDFView) activity.findViewById(R.id.pdf_view)).getPageCount());
            activity.findViewById(R.id.back_button).performClick();
            assertTrue(activity.isFinishing());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Idling the main looper after the click lets work the click posted run before the caller
     * asserts.
     */
    private static void click(Main2Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Main2Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void main2LogsInCreatesJoinsSendsAfterThreeSecondsAndLogsOut() {
        // Logs out of the TIMManager instance first so that a login left on it cannot make the
        // null check below pass or fail by accident.
        TIMManager.getInstance().logout(new TIMCallBack() {
            public void onError(int code, String desc) {
            }

            public void onSuccess() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Main2Activity activity = Robolectric.buildActivity(Main2Activity.class).setup().get();

        // An empty user id must leave nobody logged in.
        type(activity, R.id.user_id, "");
        click(activity, R.id.login);
        assertNull(TIMManager.getInstance().getLoginUser());

        type(activity, R.id.user_id, "alice");
        click(activity, R.id.login);
        assertEquals("alice", TIMManager.getInstance().getLoginUser());
        click(activity, R.id.create_group);
        // The group id is read back from the field that create_group fills, and it must not be
        // empty.
        String group = ((EditText) activity.findViewById(R.id.create_group_text)).getText().toString();
        assertTrue(group, !group.isEmpty());
        click(activity, R.id.group_info);

        // Logs alice out so that bob, not alice, is the sender of the message.
        click(activity, R.id.logout);
        type(activity, R.id.user_id, "bob");
        click(activity, R.id.login);
        click(activity, R.id.join_group);
        type(activity, R.id.input_text, "hello");
        click(activity, R.id.send);
        // Two seconds after send the group still has no message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TIMGroupManager.getInstance().getMessages(group).isEmpty());
        // One more second, three in all, and exactly one message has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<TIMMessage> messages = TIMGroupManager.getInstance().getMessages(group);
        assertEquals(1, messages.size());
        assertEquals("hello", messages.get(0).getElement(0).getText());
        // The sender is the user logged in when send was clicked.
        assertEquals("bob", messages.get(0).getSender());

        // Logout must clear the login user again.
        click(activity, R.id.logout);
        assertNull(TIMManager.getInstance().getLoginUser());
    }
}
