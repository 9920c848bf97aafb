// Stand-in for the Facebook SDK's GraphRequest (sign-in service, not rebuilt): the Graph API is a
// server, so executeAsync sends the request over HTTP to the base URL in the system property
// "facebook.graph.url" (a server on this machine), with the parameters and the access token, and
// answers the callback on the main looper with the raw body. No setting, a failed connection or
// an error status gives a FacebookRequestError.
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GraphRequest {
    public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";
    private static final OkHttpClient client = new OkHttpClient();

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback, String version) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        AsyncTask.execute(() -> {
            final GraphResponse response = execute();
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
            }
        });
    }

    private GraphResponse execute() {
        String base = System.getProperty(GRAPH_URL_PROPERTY);
        HttpUrl url = base != null ? HttpUrl.parse(base) : null;
        if (url == null) {
            return failed("no Graph API URL set (system property " + GRAPH_URL_PROPERTY + ")");
        }
        HttpUrl.Builder urlBuilder = url.newBuilder().addPathSegments(graphPath.replaceFirst("^/+", ""));
        FormBody.Builder form = new FormBody.Builder();
        Bundle all = new Bundle(parameters);
        if (accessToken != null) {
            all.putString("access_token", accessToken.getToken());
        }
        for (String key : all.keySet()) {
            String value = String.valueOf(all.get(key));
            if (httpMethod == HttpMethod.POST) {
                form.add(key, value);
            } else {
                urlBuilder.addQueryParameter(key, value);
            }
        }
        Request request = new Request.Builder().url(urlBuilder.build())
                .method(httpMethod.name(), httpMethod == HttpMethod.POST ? form.build() : null).build();
        Log.i(FacebookSdk.TAG, "Graph " + httpMethod + " " + request.url());
        try (Response response = client.newCall(request).execute()) {
            String body = response.body().string();
            return new GraphResponse(body, response.isSuccessful() ? null
                    : FacebookRequestError.fromResponse(response.code(), body));
        } catch (Exception e) {
            return failed(e.toString());
        }
    }

    private static GraphResponse failed(String message) {
        Log.w(FacebookSdk.TAG, "Graph request failed: " + message);
        return new GraphResponse(null, new FacebookRequestError(-1, -1, message, message));
    }
}
