// Replaces com.loopj.android.http.AsyncHttpClient of the loopj android-async-http fork (not served): only the members the app calls, on Apache httpclient 4.0.1.
package com.loopj.android.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Sends requests on a thread pool and hands each outcome to its AsyncHttpResponseHandler.
 * GET and DELETE carry the parameters in the query string; POST and PUT send them as a
 * form-urlencoded UTF-8 body, or multipart/form-data when a file or stream is among them.
 * Responses compressed with gzip are unpacked.
 */
public class AsyncHttpClient {

    private static final int MAX_CONNECTIONS = 10;
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int SOCKET_TIMEOUT_MS = 30 * 1000;

    private final DefaultHttpClient httpClient;
    private ThreadPoolExecutor threadPool;
    private final Map<Context, List<AsyncHttpRequest>> requestMap = new WeakHashMap<Context, List<AsyncHttpRequest>>();

    public AsyncHttpClient() {
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) {
                HttpEntity entity = response.getEntity();
                Header encoding = entity == null ? null : entity.getContentEncoding();
                if (encoding != null) {
                    for (HeaderElement element : encoding.getElements()) {
                        if ("gzip".equalsIgnoreCase(element.getName())) {
                            response.setEntity(new GunzippingEntity(entity));
                            break;
                        }
                    }
                }
            }
        });

        threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    /**
     * The client that sends the requests, for requests sent synchronously by the caller itself.
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setThreadPool(ThreadPoolExecutor threadPool) {
        this.threadPool = threadPool;
    }

    public void setUserAgent(String userAgent) {
        HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
    }

    /**
     * Cancels the requests sent with this context that have not finished. One that has not started
     * is dropped without callbacks; one that is running (aborted when mayInterruptIfRunning) gets
     * only onFinish.
     */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        List<AsyncHttpRequest> requests;
        synchronized (requestMap) {
            requests = requestMap.remove(context);
        }
        if (requests != null) {
            for (AsyncHttpRequest request : requests) {
                request.cancel(mayInterruptIfRunning);
            }
        }
    }

    public void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sendRequest(context, new HttpGet(getUrlWithQueryString(url, params)), responseHandler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sendRequest(null, withEntity(new HttpPost(url), params, responseHandler), responseHandler);
    }

    public void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sendRequest(null, withEntity(new HttpPut(url), params, responseHandler), responseHandler);
    }

    public void delete(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        sendRequest(null, new HttpDelete(getUrlWithQueryString(url, params)), responseHandler);
    }

    private static String getUrlWithQueryString(String url, RequestParams params) {
        if (params == null) {
            return url;
        }
        String query = params.getParamString();
        if (query.length() == 0) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
    }

    private static HttpUriRequest withEntity(HttpEntityEnclosingRequestBase request, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        if (params != null) {
            request.setEntity(params.getEntity(responseHandler));
        }
        return request;
    }

    private void sendRequest(Context context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
        AsyncHttpRequest asyncRequest = new AsyncHttpRequest(context, request, responseHandler);
        if (context != null) {
            synchronized (requestMap) {
                List<AsyncHttpRequest> requests = requestMap.get(context);
                if (requests == null) {
                    requests = new ArrayList<AsyncHttpRequest>();
                    requestMap.put(context, requests);
                }
                requests.add(asyncRequest);
            }
        }
        asyncRequest.future = threadPool.submit(asyncRequest);
    }

    private void forget(AsyncHttpRequest asyncRequest) {
        synchronized (requestMap) {
            List<AsyncHttpRequest> requests = requestMap.get(asyncRequest.context);
            if (requests != null) {
                requests.remove(asyncRequest);
                if (requests.isEmpty()) {
                    requestMap.remove(asyncRequest.context);
                }
            }
        }
    }

    /**
     * One request on a pool thread: the response or the failure, then onFinish. A cancelled
     * request reports neither success nor failure.
     */
    private class AsyncHttpRequest implements Runnable {
        private final Context context;
        private final HttpUriRequest request;
        private final AsyncHttpResponseHandler responseHandler;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        AsyncHttpRequest(Context context, HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
            this.context = context;
            this.request = request;
            this.responseHandler = responseHandler;
        }

        void cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            if (future != null) {
                future.cancel(mayInterruptIfRunning);
            }
            if (mayInterruptIfRunning) {
                request.abort();
            }
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                HttpResponse response = httpClient.execute(request);
                // The handler may replace the entity; the original is consumed afterwards so that
                // its connection goes back to the pool.
                HttpEntity entity = response.getEntity();
                try {
                    if (!cancelled) {
                        responseHandler.sendResponseMessage(response);
                    }
                } finally {
                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {
                            // The outcome has been reported already
                        }
                    }
                }
            } catch (IOException e) {
                if (!cancelled) {
                    responseHandler.sendFailureMessage(e, null);
                }
            } catch (RuntimeException e) {
                if (!cancelled) {
                    responseHandler.sendFailureMessage(e, null);
                }
            } finally {
                if (context != null) {
                    forget(this);
                }
                responseHandler.sendFinishMessage();
            }
        }
    }

    /**
     * A response entity sent with Content-Encoding gzip, read unpacked.
     */
    private static class GunzippingEntity extends HttpEntityWrapper {
        GunzippingEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            return -1;
        }
    }
}
