// Stands in for com.sebbia.utils.SharedHTTPClient (no registry serves it): one HttpClient shared by
// the app, handing its work on to Apache httpclient 4.5.14. Only the members the project calls.
package com.sebbia.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class SharedHTTPClient {
    private static CloseableHttpClient sharedClient;

    /**
     * The system properties apply (proxy, trust store), and host names resolve through the JVM.
     */
    public static synchronized HttpClient getSharedClient() {
        if (sharedClient == null) {
            sharedClient = HttpClients.custom().useSystemProperties().build();
        }
        return sharedClient;
    }

    /**
     * GET with the params appended to the query (null: none). Returns null when the request fails.
     */
    public static HttpResponse executeGet(String url, List<NameValuePair> params) {
        if (params != null && !params.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8");
        }
        try {
            return execute(new HttpGet(url));
        } catch (IllegalArgumentException e) {
            Log.w("Invalid url " + url + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * POST of the params as a UTF-8 form. Returns null when the request fails.
     */
    public static HttpResponse executePost(String url, List<NameValuePair> params) {
        try {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            return execute(post);
        } catch (IllegalArgumentException e) {
            Log.w("Invalid url " + url + ": " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.w("Cannot encode the form for " + url + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The body is read here, so the connection goes back to the shared pool and callers may read
     * the entity later on any thread.
     */
    private static HttpResponse execute(HttpUriRequest request) {
        CloseableHttpClient client = (CloseableHttpClient)getSharedClient();
        try {
            CloseableHttpResponse response = client.execute(request);
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    response.setEntity(new BufferedHttpEntity(entity));
                }
            } finally {
                response.close();
            }
            return response;
        } catch (IOException e) {
            Log.w("Http request failed for " + request.getURI() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the image at url, or null when it cannot be fetched or decoded. Blocks: call it off
     * the UI thread.
     */
    public static Bitmap downloadBitmap(String url) {
        return decode(executeGet(url, null));
    }

    /**
     * Decodes the response's image into the ImageView with the id imageViewId in activity, on the
     * UI thread. defaultBitmap (may be null) is shown instead when there is no image; a density
     * other than 0 is set on the decoded bitmap.
     */
    public static void downloadBitmap(HttpResponse response, Activity activity, int imageViewId,
            Bitmap defaultBitmap, int density) {
        Bitmap decoded = decode(response);
        if (decoded != null && density != 0) {
            decoded.setDensity(density);
        }
        final Bitmap bitmap = decoded != null ? decoded : defaultBitmap;
        if (bitmap == null) {
            return;
        }
        final Activity target = activity;
        final int viewId = imageViewId;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ImageView imageView = (ImageView)target.findViewById(viewId);
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    Log.w("No ImageView with id " + viewId + " for the downloaded image");
                }
            }
        });
    }

    private static Bitmap decode(HttpResponse response) {
        if (response == null || response.getEntity() == null) {
            return null;
        }
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            Log.w("Image request answered " + status);
            return null;
        }
        try {
            InputStream is = response.getEntity().getContent();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Log.w("Cannot read image: " + e.getMessage());
            return null;
        }
    }
}
