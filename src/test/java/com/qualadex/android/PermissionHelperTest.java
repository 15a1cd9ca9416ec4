/*
 * Checks that PermissionHelper asks for the notification permission on a bare Robolectric activity
 * while it is not granted, that checking again after it is granted sends no new request, and that
 * the settings summary then reports it as granted.
 */
package com.qualadex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void asksForNotificationsOnlyUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        assertFalse(PermissionHelper.hasGrantedPermission(activity, Manifest.permission.POST_NOTIFICATIONS));
        // The request recorded by the shadow must carry code 72 and name only POST_NOTIFICATIONS.
        PermissionHelper.checkRuntimePermissions(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(72, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // The Robolectric shadow grants the permission to this activity, as the user would.
        shadow.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(PermissionHelper.hasGrantedPermission(activity, Manifest.permission.POST_NOTIFICATIONS));
        PermissionHelper.checkRuntimePermissions(activity);
        // The last recorded request is still the same object, so the second check asked for
        // nothing.
        assertSame(request, shadow.getLastRequestedPermission());
        assertTrue(PermissionHelper.getUserPermissionsSettings(activity).contains("POST_NOTIFICATIONS: Granted"));
    }
}
