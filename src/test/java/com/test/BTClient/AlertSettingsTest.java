/*
 * Robolectric tests of the scheduled switch, the alert thresholds and the alert sound, driven
 * through BTClient's title-bar menu and the settings screen, with the lamp simulated by a
 * Bluetooth socket from the test base. Each test starts from thresholds of 25–30 ℃ and 50–70 %
 * with the alert on, which are reset before every test. Each test then checks either the bytes the
 * app writes to the lamp or how the screen reacts to a sensor frame.
 */
package com.test.BTClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AlertSettingsTest extends BTClientTestBase {

    @Test
    public void scheduledSwitchOnSendsThePickedMomentInBcd() throws Exception {
        ShadowBluetoothSocket lamp = startConnected();
        // Menu item 2 opens the date and time dialog.
        menu(2);
        CustomDatePickerDialog dialog = (CustomDatePickerDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2027, 2, 9);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
        time.setCurrentHour(8);
        time.setCurrentMinute(41);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 9 March 2027, month index 2, goes out as year byte 0x27, month 0x03 and day 0x09, after
        // the header AA 55 53 06 and before the trailer 0D 0A; the toast appears only once the
        // main looper runs.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x53, 0x06, 0x27, 0x03, 0x09, 0x08, 0x42, 0x00, 0x0D, 0x0A},
                lampReceives(lamp, 12));
        idle();
        assertEquals(activity.getString(R.string.setupfinished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedThresholdsAndAlertApplyBackOnTheMainScreen() throws Exception {
        ShadowBluetoothSocket lamp = startConnected();
        menu(3);
        // Menu item 3 opens the settings screen with request code 10001, its fields filled with
        // the current thresholds.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, request.requestCode);
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class, request.intent).setup().get();
        assertEquals(settings.getString(R.string.alertsetup), ((TextView) settings.findViewById(R.id.tv_title)).getText());
        assertEquals(settings.getString(R.string.app_button_save), ((TextView) settings.findViewById(R.id.btn_submit)).getText());
        assertTrue(((ToggleButton) settings.findViewById(R.id.tb_alertsong)).isChecked());
        assertEquals("25", field(settings, R.id.et_temperaturemin).getText().toString());
        assertEquals("30", field(settings, R.id.et_temperaturemax).getText().toString());
        assertEquals("50", field(settings, R.id.et_humiditymin).getText().toString());
        assertEquals("70", field(settings, R.id.et_humiditymax).getText().toString());

        // New thresholds of 10–20 ℃ and 40–60 % are saved, and a freshly built settings screen
        // reads them back, showing that they reached storage.
        field(settings, R.id.et_temperaturemin).setText("10");
        field(settings, R.id.et_temperaturemax).setText("20");
        field(settings, R.id.et_humiditymin).setText("40");
        field(settings, R.id.et_humiditymax).setText("60");
        settings.findViewById(R.id.btn_submit).performClick();
        assertEquals(settings.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        SystemSettingActivity reopened = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        assertEquals("10", field(reopened, R.id.et_temperaturemin).getText().toString());
        assertEquals("20", field(reopened, R.id.et_temperaturemax).getText().toString());
        assertEquals("40", field(reopened, R.id.et_humiditymin).getText().toString());
        assertEquals("60", field(reopened, R.id.et_humiditymax).getText().toString());
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());

        // The settings screen returns RESULT_CANCELED, yet the new limits still apply: a frame
        // reporting 5 ℃ and 65 % turns both readings red, because 5 is below 10 and 65 is above
        // 60, and only the cold alarm sounds.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        lampSends(lamp, 0xAA, 0x55, 0x51, 0x04, 5, 65, 1, 0);
        waitFor(() -> text(R.id.tv_temperature).equals("5℃"));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.tv_temperature)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.tv_humidity)).getCurrentTextColor());
        assertTrue(ringtone("ringtoneCold").isPlaying());
        assertFalse(ringtone("ringtoneHot").isPlaying());
    }

    @Test
    public void alertToggleShowsTheSavedSettingNotTheDefault() {
        // A stored false must override the default of true that is set before each test.
        saved().addBoolean(Constants.sp_alertsong, false);
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        assertFalse(((ToggleButton) settings.findViewById(R.id.tb_alertsong)).isChecked());
    }

    @Test
    public void emptyOrNonNumericThresholdIsRefusedAndNothingSaved() {
        SystemSettingActivity settings = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
        // The empty field is refused with the temperature message; once it is filled, the
        // non-numeric humidity is refused with its own message.
        field(settings, R.id.et_temperaturemax).setText("");
        settings.findViewById(R.id.btn_submit).performClick();
        assertEquals(settings.getString(R.string.temperaturemustinput), ShadowToast.getTextOfLatestToast());

        field(settings, R.id.et_temperaturemax).setText("35");
        field(settings, R.id.et_humiditymin).setText("x");
        settings.findViewById(R.id.btn_submit).performClick();
        assertEquals(settings.getString(R.string.humiditymustinput), ShadowToast.getTextOfLatestToast());
        // getInt returns -1 for an absent key, so neither refused attempt stored anything.
        assertEquals(-1, saved().getInt(Constants.sp_temperaturemax));
    }

    @Test
    public void temperatureTurnsRedOnlyWithTheLampOnAndRingsOnlyWithTheAlertOn() throws Exception {
        // The sound is off for this test, so a red reading must not ring.
        saved().addBoolean(Constants.sp_alertsong, false);
        ShadowBluetoothSocket lamp = startConnected();
        TextView temperature = (TextView) activity.findViewById(R.id.tv_temperature);
        int green = activity.getResources().getColor(R.color.ligth_green_one);

        // 40 ℃ is above the 30 ℃ limit, but the lamp byte is 0, so the reading stays green.
        lampSends(lamp, 0xAA, 0x55, 0x51, 0x04, 40, 50, 0, 0);
        waitFor(() -> text(R.id.tv_temperature).equals("40℃"));
        assertEquals(green, temperature.getCurrentTextColor());

        // The same kind of reading with lamp byte 1 turns red, and with the alert off no alarm
        // plays.
        lampSends(lamp, 0xAA, 0x55, 0x51, 0x04, 41, 50, 1, 0);
        waitFor(() -> text(R.id.tv_temperature).equals("41℃"));
        assertEquals(Color.RED, temperature.getCurrentTextColor());
        assertFalse(ringtone("ringtoneHot").isPlaying());

        // 27 ℃ lies inside 25–30 ℃, so the colour goes back to green.
        lampSends(lamp, 0xAA, 0x55, 0x51, 0x04, 27, 50, 1, 0);
        waitFor(() -> text(R.id.tv_temperature).equals("27℃"));
        assertEquals(green, temperature.getCurrentTextColor());
    }

    /**
     * Casts the view with the given id to EditText, on whichever screen the test built.
     */
    static EditText field(Activity screen, int id) {
        return (EditText) screen.findViewById(id);
    }
}
