/*
 * Downloads a URL with OkHttp and reports how many body bytes have been read so far. downloadFile
 * derives a client whose network interceptor wraps each response body in ProgressResponseBody, and
 * it returns the call without starting it. The caller runs the call and reads the body. Each read
 * of that body calls the listener on the reading thread.
 */
package com.core.model;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class OkHttpUtil {

    /**
     * 下载文件，读取响应体时回调已读字节数和总长度
     */
    public static Call downloadFile(OkHttpClient client, String url, final ProgressRequestListener listener) {
        // newBuilder shares the given client's connection pool and dispatcher; the interceptor is
        // added only to this derived client.
        OkHttpClient progressClient = client.newBuilder()
                .addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    return response.newBuilder()
                            .body(new ProgressResponseBody(response.body(), listener))
                            .build();
                })
                .build();
        Request request = new Request.Builder().url(url).get().build();
        return progressClient.newCall(request);
    }

    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressRequestListener listener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressRequestListener listener) {
            this.responseBody = responseBody;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and then cached, so repeated source() calls return the same stream and
            // the byte count keeps running.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // contentLength is -1 when the server sends no length. A 1000-byte body read
                    // as 600, then 400, then -1 reports (600, 1000), (1000, 1000) and once more
                    // (1000, 1000).
                    long bytesRead = super.read(sink, byteCount);
                    // 读完时返回-1，不计入
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    listener.onRequestProgress(totalBytesRead, responseBody.contentLength());
                    return bytesRead;
                }
            };
        }
    }
}
