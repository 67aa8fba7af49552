/*
 * Robolectric tests of the main screen: the readings and title bar it opens with, the two ways it
 * handles a denied permission result for request code 11, and the menu behind the submit button.
 * Each test first calls start() from the base class and then works on the activity field.
 */
package com.test.BTClient;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends BTClientTestBase {

    @Test
    public void opensWithTitleBarAndDefaultReading() {
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_back).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_submit).getVisibility());
        assertEquals("设置", text(R.id.btn_submit));
        assertEquals("0℃", text(R.id.tv_temperature));
        assertEquals("0%", text(R.id.tv_humidity));
        assertEquals("OFF", text(R.id.btn_on));
        assertEquals(activity.getString(R.string.noconnect), text(R.id.tv_on));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekBar3)).getProgress());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finalDenialOffersTheAppSettingsOrFinishes() {
        start();
        // This is the request the activity made on its own while starting. Its code 11 and
        // permission list are passed back into onRequestPermissionsResult below in place of the
        // system's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        assertArrayEquals(activity.permissions, request.requestedPermissions);

        // There is one result per requested permission, and all three are denied. No rationale is
        // set here, so this is the denial the user can no longer be asked about again, which
        // brings up the dialog.
        activity.onRequestPermissionsResult(11, request.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // This is cleared so that the next started activity read below can only be the one the
        // positive button launched.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names the app's package, so the settings screen opens on that app's details
        // page.
        assertEquals("package:com.obm.BTClient", settings.getDataString());
        // Clicking a button dismisses an AlertDialog, so it is shown again before its negative
        // button is tried. That button finishes the activity instead of opening settings.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void denialThatMayBeAskedAgainToastsAndAsksAgain() {
        start();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // With a rationale for location set to true, a denial of that permission counts as one the
        // user may still be asked about again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(11, first.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Only the first permission is denied. The activity answers with the noright toast instead
        // of a dialog.
        assertEquals(activity.getString(R.string.noright), ShadowToast.getTextOfLatestToast());
        // This compares references: a different request object proves the activity asked a second
        // time.
        assertTrue(first != shadowOf(activity).getLastRequestedPermission());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void submitButtonOpensTheMenu() {
        start();
        activity.findViewById(R.id.btn_submit).performClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String[] menu = activity.getResources().getStringArray(R.array.menu);
        // The menu array has six entries, and the dialog's list must show each one at the same
        // position.
        assertEquals(6, menu.length);
        assertEquals(menu.length, items.getCount());
        for (int i = 0; i < menu.length; i++) {
            assertEquals(menu[i], items.getItemAtPosition(i));
        }
    }
}
