package com.qualadex.android.network;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.preference.PreferenceManager;

import com.qualadex.android.Debug;
import com.qualadex.android.mathml.MathmlUtils;
import com.qualadex.android.model.UserAsset;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP client for the app's servers.
 * <p>
 * Conventions shared with the servers: the user's token goes in {@code Authorization: Bearer <token>},
 * a last-updated-at timestamp greater than 0 is sent as the query parameter {@code since=<seconds>},
 * and the server's time (epoch seconds) comes back in the {@code X-Server-Time} header.
 */
public class NetworkClient {

    /** Default SharedPreferences key: a base URL (e.g. http://127.0.0.1:8080) replacing the servers' hosts. */
    public static final String PREF_SERVER_BASE_URL = "server_base_url";

    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_SERVER_TIME = "X-Server-Time";
    public static final String PARAM_SINCE = "since";

    /**
     * These are the only prefixes resolveUrl swaps. A URL matches when one of them is followed by
     * "/", "?", "#" or nothing.
     */
    private static final String[] HOSTS = {
            "https://sync-service.example", "https://search-api.example", MathmlUtils.MATHML_HOST};

    public enum Method { GET, POST, PUT, DELETE }

    private final Context mContext;
    private final String mUrl;
    private final Method mMethod;
    private final UserAsset mUserAsset;
    private final long mLastUpdatedAt;
    private final String mRequestBody;

    private NetworkClient(@NonNull Builder builder) {
        mContext = builder.mContext;
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        mUserAsset = builder.mUserAsset;
        mLastUpdatedAt = builder.mLastUpdatedAt;
        mRequestBody = builder.mRequestBody;
    }

    /**
     * Points the servers' hosts at the base URL of the "server_base_url" setting, keeping the path
     * and query. Returns the url unchanged when the setting is unset or the host is another one.
     */
    public static String resolveUrl(@Nullable Context context, @Nullable String url) {
        // Either one null returns the url unchanged, so callers may pass a null context.
        if (context == null || url == null) {
            return url;
        }
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER_BASE_URL, null);
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        // Trailing slashes are trimmed because the path that is kept starts with its own slash.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        for (String host : HOSTS) {
            if (url.startsWith(host) && (url.length() == host.length() || "/?#".indexOf(url.charAt(host.length())) >= 0)) {
                return base + url.substring(host.length());
            }
        }
        return url;
    }

    /**
     * Runs the request on the calling thread. Never throws and never returns null: a failed
     * request gives successful=false with status 0 and the error as content.
     */
    @NonNull
    @WorkerThread
    private Response run() {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            String url = mUrl;
            if (mLastUpdatedAt > 0) {
                // The since parameter is added before resolveUrl, so it survives the host swap.
                // "&" or "?" depends on whether a query exists: ".../topics?page=2" at 1234
                // becomes ".../topics?page=2&since=1234".
                url += (url.contains("?") ? "&" : "?") + PARAM_SINCE + "=" + mLastUpdatedAt;
            }
            url = resolveUrl(mContext, url);
            Debug.v("%s %s", mMethod, url);

            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads. A timeout throws and ends in the catch
            // below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // No HTTP cache, so a since request always reaches the server.
            connection.setUseCaches(false);
            connection.setRequestMethod(mMethod.name());
            connection.setRequestProperty("Accept", "application/json");

            String token = mUserAsset != null ? mUserAsset.getAuthenticationToken() : null;
            // A null or empty token sends no Authorization header, so the request goes out
            // anonymous.
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty(HEADER_AUTHORIZATION, "Bearer " + token);
            }

            if (mRequestBody != null) {
                byte[] body = mRequestBody.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length comes from the UTF-8 bytes, not the string, so multibyte characters
                // are counted correctly.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }

            response.status = connection.getResponseCode();
            // Only 2xx counts as success.
            response.successful = response.status >= 200 && response.status < 300;

            // For 400 and up, getInputStream throws, so the body is read from the error stream,
            // which may be null.
            InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    // Decoded as UTF-8 whatever charset the response declares.
                    response.content = bytes.toString("UTF-8");
                }
            }

            // Not reached when an exception is thrown earlier, so a failed request gets no server
            // time here.
            response.time = readServerTime(connection);
        } catch (Exception e) {
            // Any exception ends here, from a malformed URL to a read error, and the request is
            // not retried.
            Debug.w("Request failed: %s %s: %s", mMethod, mUrl, e);
            response.successful = false;
            response.content = String.valueOf(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /** The X-Server-Time header, else the Date header, else the device clock, in epoch seconds. */
    private static long readServerTime(@NonNull HttpURLConnection connection) {
        String serverTime = connection.getHeaderField(HEADER_SERVER_TIME);
        if (serverTime != null) {
            try {
                // The header already holds epoch seconds.
                return Long.parseLong(serverTime.trim());
            } catch (NumberFormatException e) {
                Debug.w(e);
            }
        }
        long date = connection.getDate();
        // getDate is in ms, with 0 when the Date header is missing. Dividing by 1000 matches the
        // header's seconds: 1234567890123 ms gives 1234567890.
        return (date > 0 ? date : System.currentTimeMillis()) / 1000;
    }

    public static class Builder {
        private final Context mContext;
        private String mUrl;
        /**
         * A request is GET unless setMethod changes it.
         */
        private Method mMethod = Method.GET;
        private UserAsset mUserAsset;
        private long mLastUpdatedAt;
        private String mRequestBody;

        public Builder(@NonNull Context context) {
            mContext = context;
        }

        public Builder setUrl(@NonNull String url) {
            mUrl = url;
            return this;
        }

        public Builder setMethod(@NonNull Method method) {
            mMethod = method;
            return this;
        }

        /** The user whose token authenticates the request; null for an anonymous request. */
        public Builder setUserAsset(@Nullable UserAsset userAsset) {
            mUserAsset = userAsset;
            return this;
        }

        /** Asks only for records updated since this time (epoch seconds); 0 asks for everything. */
        public Builder setLastUpdatedAt(long lastUpdatedAt) {
            mLastUpdatedAt = lastUpdatedAt;
            return this;
        }

        /** JSON request body; sent with any method, DELETE included. */
        public Builder setRequestBody(@Nullable String requestBody) {
            mRequestBody = requestBody;
            return this;
        }

        @NonNull
        @WorkerThread
        public Response buildAndRunSynchronously() {
            // Without a url no connection is made; the response only carries "No url" as its
            // content.
            if (mUrl == null) {
                Response response = new Response();
                response.content = "No url";
                return response;
            }
            return new NetworkClient(this).run();
        }
    }
}
