package com.qualadex.android.network;

import androidx.annotation.NonNull;

/**
 * Result of one HTTP request made by {@link NetworkClient}.
 */
public class Response {

    /** True for a 2xx answer. */
    public boolean successful;

    /** Response body (the error body for a non-2xx answer), or the error for a failed request. */
    public String content;

    /** HTTP status code, 0 when no answer was received. */
    public int status;

    /** Server time of the answer, epoch seconds; sent back as the "since" filter of the next request. */
    public long time;

    public Response() {
    }

    @NonNull
    @Override
    public String toString() {
        String body = content;
        if (body != null && body.length() > 300) {
            body = body.substring(0, 300) + "…";
        }
        return "Response{successful=" + successful + ", status=" + status + ", time=" + time + ", content=" + body + "}";
    }
}
