/*
 * Downloads a PDF from the pdf_url extra and shows it in a PDFView. PDFDownloadTask fetches the
 * whole file with OkHttp on a background thread, sends percentage progress to the ProgressBar, and
 * passes an in-memory stream, or null on failure, to loadPDF on the UI thread. The task holds the
 * activity only weakly, and onDestroy cancels it while it is pending or running.
 */
package com.telrinor.guangyan.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.core.model.OkHttpUtil;
import com.core.model.ProgressRequestListener;
import com.github.barteksc.pdfviewer.PDFView;
import com.telrinor.guangyan.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PDFActivity extends AppCompatActivity {
  private PDFView mPDFView;
  private ProgressBar mProgressBar;

  /**
   * A static class holding a WeakReference, so a running download does not keep a closed activity
   * alive; every UI callback checks the reference first.
   */
  private static final class PDFDownloadTask extends AsyncTask<String, Integer, InputStream> {
    private WeakReference<PDFActivity> activityWeakReference;

    public PDFDownloadTask(PDFActivity activity) {
      activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      //更新进度
      PDFActivity activity = activityWeakReference.get();
      if (null != activity) {
        activity.updateProgress(values[0]);
      }
    }

    @Override
    protected InputStream doInBackground(String... strings) {
      OkHttpClient client = new OkHttpClient.Builder().build();
      try {
        Call call = OkHttpUtil.downloadFile(client, strings[0], new ProgressRequestListener() {
          @Override
          public void onRequestProgress(long bytesRead, long contentLength) {
            // Percentage of bytes read over total, computed in double before scaling: 512 of 2048
            // bytes gives 25.
            publishProgress((int) ((double) bytesRead / contentLength * 100.0));
          }
        });
        Response response = call.execute();

        if (response.isSuccessful()) {
          ResponseBody responseBody = response.body();
          if (null != responseBody) {
            // The whole body is read into memory, so the stream stays usable after the response
            // ends; every failure path returns null, which loadPDF shows as a load error.
            return new ByteArrayInputStream(responseBody.bytes());
          }
        }
        response.close();

      } catch (IOException e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(InputStream inputStream) {
      super.onPostExecute(inputStream);
      PDFActivity activity = activityWeakReference.get();
      if (null != activity) {
        activity.loadPDF(inputStream);
      }
    }

  }

  private PDFDownloadTask mTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pdf);
    mPDFView = findViewById(R.id.pdf_view);
    mProgressBar = findViewById(R.id.progress_bar);

    findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    Intent intent = getIntent();
    String pdfUrl = intent.getStringExtra("pdf_url");
    if (pdfUrl != null) {
      mTask = new PDFDownloadTask(this);
      mTask.execute(pdfUrl);
    }
  }

  private void updateProgress(int progress) {
    // Updates that arrive while finishing are dropped; the first one makes the bar visible.
    if (!isFinishing()) {
      mProgressBar.setProgress(progress);
      mProgressBar.setVisibility(View.VISIBLE);
    }
  }

  private void loadPDF(InputStream inputStream) {
    // Does nothing once finishing; otherwise hides the bar and either shows a Toast for null or
    // renders from page 0 with vertical swiping.
    if (!isFinishing()) {
      mProgressBar.setVisibility(View.GONE);
      if (null == inputStream) {
        Toast.makeText(this, "加载失败...", Toast.LENGTH_SHORT).show();
      } else {
        mPDFView.fromStream(inputStream)
          .enableSwipe(true) // allows to block changing pages using swipe
          .swipeHorizontal(false)
          .enableDoubletap(true)
          .defaultPage(0)
          .load();
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Cancels only a task that has not finished; cancel(true) interrupts the worker thread, and a
    // cancelled task skips onPostExecute.
    if (mTask != null &&
      (mTask.getStatus() == AsyncTask.Status.PENDING ||
        mTask.getStatus() == AsyncTask.Status.RUNNING)) {
      mTask.cancel(true);
      mTask = null;
    }
    super.onDestroy();
  }
}
