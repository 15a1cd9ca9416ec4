package com.qualadex.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * REST endpoint of a model class, read by the sync code at runtime.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Api {
    /** Collection path under the API root, e.g. "flashcard_states". Also the sync-user-history key. */
    String path();

    /** Extra query parameters, "key=value&key=value". */
    String params() default "";

    /** Page size; 0 downloads everything in one request. */
    int limit() default 0;

    /** True when the server returns only changes since the last sync; false replaces the whole table. */
    boolean deltas() default true;
}
