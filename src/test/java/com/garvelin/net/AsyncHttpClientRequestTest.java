package com.garvelin.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Requests sent the way BubblyCommunicationManager.executeRequest sends them reach a local server
 * as real HTTP: GET and DELETE with their params in the query string, PUT with a file as
 * multipart, the user agent set, a gzip body unpacked for onSuccess, and a status of 300 or more
 * reaching onFailure as an HttpResponseException with the body (what ServerError reads).
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final Map<String, String> seen = new ConcurrentHashMap<String, String>();
    private final AtomicInteger finished = new AtomicInteger();

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void requestsReachTheServerAndAnswersReachTheHandlers() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String method = exchange.getRequestMethod();
                seen.put(method + " " + exchange.getRequestURI().getPath(), exchange.getRequestURI() + "\n"
                        + exchange.getRequestHeaders().getFirst("User-Agent") + "\n"
                        + exchange.getRequestHeaders().getFirst("Accept-Encoding") + "\n"
                        + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + new String(readAll(exchange.getRequestBody()), "UTF-8"));
                byte[] body;
                if (exchange.getRequestURI().getPath().equals("/api/feed")) {
                    ByteArrayOutputStream packed = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(packed);
                    gzip.write("{\"items\":[]}".getBytes("UTF-8"));
                    gzip.close();
                    body = packed.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                    exchange.sendResponseHeaders(200, body.length);
                } else if (exchange.getRequestURI().getPath().equals("/api/missing")) {
                    body = "{\"code\":404,\"message\":\"No such post\"}".getBytes("UTF-8");
                    exchange.sendResponseHeaders(404, body.length);
                } else {
                    body = "{}".getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                }
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String api = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";

        Context context = RuntimeEnvironment.getApplication();
        AsyncHttpClient client = new AsyncHttpClient();
        // BubblyCommunicationManager hands over its RequestDelayingExecutor: 5 fixed threads.
        client.setThreadPool(new ThreadPoolExecutor(5, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        client.setUserAgent("Android test 35 Bubbly 1.0");

        RequestParams feed = new RequestParams();
        feed.put("sync_ts", "2000-01-01 00:00:00");
        feed.put("session_token", "T1");
        Recorder feedAnswer = new Recorder();
        client.get(context, api + "/feed", feed, feedAnswer);

        RequestParams delete = new RequestParams();
        delete.put("post_id", "p7");
        client.delete(api + "/posts", delete, new Recorder());

        File audio = folder.newFile("voice.m4a");
        FileOutputStream audioOut = new FileOutputStream(audio);
        audioOut.write("AUDIO-BYTES".getBytes("UTF-8"));
        audioOut.close();
        RequestParams upload = new RequestParams();
        upload.put("id", "u-1");
        upload.put("audio", audio, "audio/m4a");
        client.put(api + "/posts", upload, new Recorder());

        Recorder missingAnswer = new Recorder();
        client.get(context, api + "/missing", new RequestParams(), missingAnswer);

        long deadline = System.currentTimeMillis() + 10000;
        while (finished.get() < 4 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(4, finished.get());

        String[] get = seen.get("GET /api/feed").split("\n", 5);
        assertEquals("/api/feed?sync_ts=2000-01-01+00%3A00%3A00&session_token=T1", get[0]);
        assertEquals("Android test 35 Bubbly 1.0", get[1]);
        assertEquals("gzip", get[2]);
        assertEquals("{\"items\":[]}", feedAnswer.success);

        assertEquals("/api/posts?post_id=p7", seen.get("DELETE /api/posts").split("\n")[0]);

        String[] put = seen.get("PUT /api/posts").split("\n", 5);
        assertTrue(put[3], put[3].startsWith("multipart/form-data; boundary="));
        assertTrue(put[4], put[4].contains("Content-Disposition: form-data; name=\"id\"")
                && put[4].contains("\r\n\r\nu-1\r\n"));
        assertTrue(put[4], put[4].contains("name=\"audio\"; filename=\"voice.m4a\"\r\nContent-Type: audio/m4a\r\n\r\nAUDIO-BYTES\r\n"));

        assertEquals(404, ((HttpResponseException) missingAnswer.error).getStatusCode());
        assertEquals("{\"code\":404,\"message\":\"No such post\"}", missingAnswer.content);
    }

    private class Recorder extends AsyncHttpResponseHandler {
        String success;
        Throwable error;
        String content;

        @Override
        public void onSuccess(String response) {
            success = response;
        }

        @Override
        public void onFailure(Throwable error, String content) {
            this.error = error;
            this.content = content;
        }

        @Override
        public void onFinish() {
            finished.incrementAndGet();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
