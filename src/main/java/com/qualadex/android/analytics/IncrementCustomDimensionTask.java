/*
 * Adds one to a numeric Localytics custom dimension chosen by mAnalyticsInfo.customDimension. For
 * dimensions 9 and 10 it also copies the new value to a matching Airship contact attribute.
 */
package com.qualadex.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.qualadex.android.MessageHelper;
import com.qualadex.android.R;
import com.localytics.androidx.Localytics;
import com.urbanairship.UAirship;
import com.urbanairship.channel.AttributeEditor;

/**
 * Task that processes analytics custom dimension increment data.
 */
class IncrementCustomDimensionTask extends BaseAnalyticsTask {

    /**
     * Initializes a new task with context for use in support libraries.
     *
     * @param context Application context.
     */
    IncrementCustomDimensionTask(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void processTask() {
        // if we're initialized, process task
        if (sAnalytics.isLocalyticsInitialized()) {
            // Reads the current dimension as an int through sAnalytics and stores the next value
            // as a string; for example, 4 becomes "5".
            final String incrementedValue = String.valueOf(sAnalytics.getLocalyticsDimensionAsInt(mAnalyticsInfo.customDimension) + 1);
            Localytics.setCustomDimension(mAnalyticsInfo.customDimension, incrementedValue);

            // Because this check sits inside the Localytics one, Airship is updated only when
            // Localytics is also initialized.
            if (sAnalytics.isAirshipInitialized()) {
                final AttributeEditor attributeEditor = UAirship.shared().getContact().editAttributes();

                // Dimensions other than 9 and 10 set no attribute, but apply() is still called on
                // the empty editor.
                switch (mAnalyticsInfo.customDimension) {
                    case 9: // session count dimension
                        attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_session_count)), MessageHelper.normalizeAirshipValue(incrementedValue));
                        break;

                    case 10: // answered practice questions dimension
                        attributeEditor.setAttribute(MessageHelper.normalizeAirshipKey(mContext.getString(R.string.property_answered_practice_questions)), MessageHelper.normalizeAirshipValue(incrementedValue));
                        break;
                }

                attributeEditor.apply();
            }
        }
    }

}
