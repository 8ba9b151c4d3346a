/*
 * Runs an HTTP request off the caller's thread and reports the outcome through a callback.
 * executeAsync queues the inherited send, with its retries and host switching, on the background
 * executor. The handleResponse override then moves result handling onto the callback executor,
 * where a successful body goes to signature verification and a failed one goes straight to
 * onError.
 */
package com.garvevio.opensdk.http;

import com.garvevio.opensdk.ThreadPools;
import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.util.Logger;
import com.garvevio.opensdk.util.SignatureVerifier;

public class AsyncRequest extends BaseRequest {
    private HttpRequestInfo request;

    public AsyncRequest(HttpRequestInfo request){
        this.request = request;
    }

    private void executeRequest(final GarveVioCallback callback) {
        send(request, callback);
    }

    private static void handleResult(HttpResponse response, GarveVioCallback callback) {
        String resData = response.getBody();
        Logger.log("response source: " + resData);
        if (response.isSuccess()) {
            SignatureVerifier.verifyResponse(resData, callback);
        } else {
            callback.onError(response.getError());
        }
    }

    @Override
    protected Object handleResponse(final HttpResponse response, final GarveVioCallback callback) {
        ThreadPools.getCallbackExecutor().execute(() -> handleResult(response, callback));
        // Returns at once; the callback fires later on the callback executor.
        return response;
    }

    @Override
    public void executeAsync(GarveVioCallback callback) {
        ThreadPools.getBackgroundExecutor().execute(() -> executeRequest(callback));
    }
}
