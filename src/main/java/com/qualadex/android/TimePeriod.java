package com.qualadex.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ISO-8601 period as Google Play gives billing and trial periods (PnYnMnWnD, e.g. P3D, P1W, P1M, P1Y).
 * Text that is not such a period reads as an empty period.
 */
public class TimePeriod
{
    /**
     * Every part is optional, so "P" alone matches and gives zero days. Time parts such as "PT12H"
     * do not match at all.
     */
    private static final Pattern PATTERN = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    private final int mYears;
    private final int mMonths;
    private final int mWeeks;
    private final int mDays;

    private TimePeriod(int years, int months, int weeks, int days)
    {
        mYears = years;
        mMonths = months;
        mWeeks = weeks;
        mDays = days;
    }

    public static @NonNull TimePeriod parse(@Nullable String iso8601Period)
    {
        // Trimmed and upper-cased, so " p1m " parses. A null reads as "", which fails the match.
        Matcher matcher = PATTERN.matcher(iso8601Period != null ? iso8601Period.trim().toUpperCase() : "");

        if (!matcher.matches())
        {
            Debug.v("Not an ISO-8601 period: %s", iso8601Period);
            return new TimePeriod(0, 0, 0, 0);
        }

        return new TimePeriod(part(matcher, 1), part(matcher, 2), part(matcher, 3), part(matcher, 4));
    }

    private static int part(Matcher matcher, int group)
    {
        String value = matcher.group(group);
        // A part missing from the text counts as 0.
        return value != null ? Integer.parseInt(value) : 0;
    }

    /** The length in days; a month counts 30 days and a year 365. */
    public int getDays()
    {
        // For example, P1Y2M1W3D is 365 + 60 + 7 + 3 = 435 days.
        return mYears * 365 + mMonths * 30 + mWeeks * 7 + mDays;
    }
}
