/*
 * Sends HTTP requests through a shared RequestSender and, on connection-level failures, retries
 * against the next host in the active URL list. send stores the callback and enters sendWithRetry,
 * which turns an IOException into a 504 response, decides whether to switch host and finally hands
 * the response to the subclass's handleResponse. setSender must run first. The host index lives in
 * SdkPreferences, so a switch made by one request also moves the host that later requests use.
 */
package com.garvevio.opensdk.http;

import android.net.Uri;

import com.garvevio.opensdk.SdkPreferences;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.Code;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SdkConfig;
import com.garvevio.opensdk.util.UrlConfig;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;

public abstract class BaseRequest<Response> {
    private static final String logTag = "g";
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable,
                    "BossGaRequest.NETWORK_EXECUTOR" + "-thread-" + threadNumber.getAndIncrement());
        }
    };
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Example: with 4 processors the pool keeps 9 core threads and may grow to 17;
     * ThreadPoolExecutor adds threads past the core count only once the 128-slot queue is full.
     */
    private static final int corePoolSize = 1 + (cpuCount * 2);
    private static final int maxPoolSize = 1 + (cpuCount * 2 * 2);
    /**
     * An {@link ExecutorService} that can be used to execute tasks in parallel.
     */
    public static final ExecutorService networkExecutor = createExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(128), threadFactory);

    private static long retryDelayMillis = 1000;
    private static RequestSender sender = null;

    private static RequestSender getSender() {
        if (sender == null) {
            throw new IllegalStateException("Can't send BossGa HTTPS request before BossGa.createGarveVio()");
        }
        return sender;
    }

    public static void setSender(RequestSender sender) {
        BaseRequest.sender = sender;
    }

    private static ThreadPoolExecutor createExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime,
                                                     TimeUnit timeUnit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, timeUnit,
                workQueue, threadFactory);
        // Lets core threads end after 1 second idle too, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);

        return executor;
    }

    GarveVioCallback callback;

    public void send(HttpRequestInfo httpRequestInfo, GarveVioCallback callback) {
        this.callback = callback;
        // Randomize the initial retry delay
        long currentTryDelay = retryDelayMillis;
        // Adds up to 100% random jitter: with the 1000 ms base and Math.random() at 0.5 the delay
        // is 1500 ms, and each host switch doubles it.
        currentTryDelay += currentTryDelay * Math.random();
        sendWithRetry(getSender(), httpRequestInfo, 0, currentTryDelay, callback);
    }

    public enum HttpMethod {
        GET, POST, PUT, DELETE;

        @Override
        public String toString() {
            switch (this) {
                case GET:
                    return "GET";
                case POST:
                    return "POST";
                case PUT:
                    return "PUT";
                case DELETE:
                    return "DELETE";
                default:
                    throw new IllegalArgumentException("Invalid http method: " + "<" + this + ">");
            }
        }
    }

    /**
     * Taken once, when the request object is built; it caps the host switches per send, and URLs
     * that selectUrl appends afterwards are not counted.
     */
    private int urlCount = SdkConfig.isSandbox()? UrlConfig.sandboxUrls.size() : UrlConfig.sdkUrls.size();

    private synchronized void sendWithRetry(final RequestSender sender, final HttpRequestInfo requestInfo,
                                            final int retryCount, final long currentTryDelay,
                                            final GarveVioCallback callback)  {
        HttpResponse mResponse = null;
        IOException exception = null;
        try {
            mResponse = sender.execute(requestInfo);
        } catch (IOException e) {
            exception = e;
            e.printStackTrace();
            Logger.error("request has IOException" ,e.toString());
            // A transport failure becomes a synthetic 504 response carrying the exception message,
            // so the steps below always have a response to inspect.
            mResponse = new HttpResponse();
            mResponse.setCode(504);
            mResponse.setMessage(e.getMessage());
        }

        // The request failed, so re-try if applicable.
        if (mResponse.getCode() != Code.SUCCESS_CODE) {
            Logger.log("Retries count: " + retryCount);
            // Only an IOException that isDomainFailure accepts triggers a switch; an error status
            // from the server leaves exception null and is delivered at once. Example with three
            // URLs: attempts 0 to 2 may each switch, and attempt 3 takes the else branch.
            if (retryCount < urlCount) {
                    if(isDomainFailure(exception)){
                        sendWithRetry(sender, switchDomain(requestInfo), retryCount + 1, currentTryDelay * 2, callback);
                        return;
                    }
            } else {
                if(isDomainFailure(exception)){
                    int listSize = (SdkConfig.isSandbox() ? UrlConfig.sandboxUrls:UrlConfig.sdkUrls).size();
                    // With switches used up, the index is reset to 0 only when it sits on the last
                    // entry, and baseUrl is reselected for later requests; the failed response is
                    // still delivered below.
                    if(listSize - 1 == SdkPreferences.getUrlIndex()){
                        SdkPreferences.setUrlIndex(0);
                        UrlConfig.selectUrl();
                    }
                }
            }
        }
        handleResponse(mResponse, callback);
    }

    private boolean isDomainFailure(IOException exception) {
        if(exception != null){
            // Prefixing an empty string turns a null message into the text null, so the contains
            // checks never throw.
            String errorMsg = ""+exception.getMessage();
            if(exception instanceof SSLPeerUnverifiedException ||
                    exception instanceof ConnectException ||
                    exception instanceof UnknownHostException ||
                    errorMsg.contains("failed to connect to ") ||
                    errorMsg.contains("connect timed out") ||
                    errorMsg.contains(" not verified:\n    certificate:") ||
                    errorMsg.contains("Unable to resolve host")){
                Logger.log("domain had been fired");
                return true;
            }
        }
        return false;

    }

    protected abstract Response handleResponse(final HttpResponse response, final GarveVioCallback callback);

    public abstract void executeAsync( final GarveVioCallback callback);

    /**
     * Mutates and returns the same HttpRequestInfo. isBaseUrl is read before selectUrl replaces
     * baseUrl, and the index wraps, so in a three-entry list index 2 becomes 0.
     */
    private HttpRequestInfo switchDomain(HttpRequestInfo requestInfo){
        String oldUrl = requestInfo.getUrl();
        String ohost = Uri.parse(oldUrl).getHost();
        String oldHost = "https://" + ohost;
        boolean isBaseUrl = oldUrl.contains(UrlConfig.baseUrl);
        Logger.log("is base URL：" + isBaseUrl + "， oldURL= " + oldUrl);
        int idx = SdkPreferences.getUrlIndex();
        List<String> list = SdkConfig.isSandbox() ? UrlConfig.sandboxUrls : UrlConfig.sdkUrls;
        Logger.log("current idx: " + idx + ", URL_SDK = " + list);

        if(idx < list.size() - 1){
            ++idx;
        } else {
            idx = 0;
        }
        Logger.log("after idx：" + idx );
        SdkPreferences.setUrlIndex(idx);
        UrlConfig.selectUrl();
        String newHost = isBaseUrl ? UrlConfig.baseUrl : UrlConfig.fallbackUrl;
        String newUrl = oldUrl.replace(oldHost,newHost);
        Logger.log("retry domain",newHost);
        requestInfo.setUrl(newUrl);
        return requestInfo;
    }
}
