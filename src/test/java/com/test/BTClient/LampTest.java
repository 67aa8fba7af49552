/*
 * Robolectric tests of BTClient's link to the lamp: choosing and remembering a device, reporting
 * connection failures, reading sensor frames, sending switch, brightness and clock commands, and
 * quitting. Frames from the lamp are written into the shadow socket's input, and frames to it are
 * read from the socket's output sink. Every frame here starts AA 55 followed by a command byte,
 * and each frame the app sends ends with 0D 0A.
 */
package com.test.BTClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

public class LampTest extends BTClientTestBase {

    @Test
    public void connectsToTheChosenDeviceAndToItAgainOnTheNextStart() throws Exception {
        // A bonded device is set up before start so that the list screen shows it first; the lamp
        // itself appears only through an ACTION_FOUND broadcast.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(paired).setName("paired");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        start();
        menu(0);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        BluetoothDevice found = adapter.getRemoteDevice(LAMP);
        shadowOf(found).setName("lamp");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        idle();
        ListView devices = (ListView) list.findViewById(R.id.device_list);
        assertEquals("paired\n66:77:88:99:AA:BB", devices.getItemAtPosition(0));
        assertEquals("lamp\n" + LAMP, devices.getItemAtPosition(1));

        // Tapping row 1 returns the lamp's address. Feeding that result back to BTClient makes it
        // connect and save the address, and a second start reconnects from the saved value alone.
        devices.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        waitFor(() -> text(R.id.tv_info).equals(activity.getString(R.string.connectok) + LAMP));
        assertTrue(activity._socket.isConnected());
        assertEquals(LAMP, activity.getSpUtil().get(Constants.sp_bt_address));

        start();
        waitFor(() -> text(R.id.tv_info).equals(activity.getString(R.string.connectok) + LAMP));
    }

    @Test
    public void failedConnectAndMissingAdapterAreReported() throws Exception {
        // the shadow device hands out one socket, and a closed one fails to connect
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LAMP)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).close();
        startWithLampSaved();
        waitFor(() -> text(R.id.tv_info).equals(activity.getString(R.string.connecterror) + LAMP));

        // Without Bluetooth support a different message is shown, still followed by the saved
        // address.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        waitFor(() -> text(R.id.tv_info).equals(activity.getString(R.string.opererror) + LAMP));
    }

    @Test
    public void sensorFrameShowsTheReadingAndSoundsTheAlarm() throws Exception {
        ShadowBluetoothSocket lamp = startConnected();
        // Command 0x51 carries temperature 31, humidity 40, lamp state 1 and brightness 50; 31 ℃
        // is above the 30 ℃ default, so the temperature turns red and only the hot alarm plays.
        lampSends(lamp, 0xAA, 0x55, 0x51, 0x04, 31, 40, 1, 50);
        waitFor(() -> text(R.id.tv_temperature).equals("31℃"));
        assertEquals("40%", text(R.id.tv_humidity));
        assertEquals("ON", text(R.id.btn_on));
        assertEquals(activity.getString(R.string.lambopen), text(R.id.tv_on));
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekBar3)).getProgress());
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.tv_temperature)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.ligth_green_one),
                ((TextView) activity.findViewById(R.id.tv_humidity)).getCurrentTextColor());
        assertTrue(ringtone("ringtoneHot").isPlaying());
        assertFalse(ringtone("ringtoneCold").isPlaying());

        // a frame of another command changes nothing
        lampSends(lamp, 0xAA, 0x55, 0x52, 0x04, 20, 20, 0, 10);
        // There is no condition to wait for, so the test sleeps and drains the looper before
        // checking that nothing changed.
        Thread.sleep(200);
        idle();
        assertEquals("31℃", text(R.id.tv_temperature));
        assertEquals("ON", text(R.id.btn_on));
    }

    @Test
    public void lampSwitchSendsItsCommands() throws Exception {
        start();
        // Without a connection the switch only shows a toast.
        activity.findViewById(R.id.btn_on).performClick();
        assertEquals(activity.getString(R.string.noconnectbluedevice), ShadowToast.getTextOfLatestToast());

        ShadowBluetoothSocket lamp = startConnected();
        activity.findViewById(R.id.btn_on).performClick();
        // The on command is 0x55 with value 1; nothing more is sent at 999 ms, and the same frame
        // goes out again once 1000 ms have passed.
        byte[] on = {(byte) 0xAA, 0x55, 0x55, 0x01, 0x0D, 0x0A};
        assertArrayEquals(on, lampReceives(lamp, 6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, lamp.getOutputStreamSink().available());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertArrayEquals(on, lampReceives(lamp, 6));

        // Once the lamp reports itself on, the next tap sends value 0 instead, and the screen
        // resets the temperature to 0 ℃ and shows OFF.
        lampSends(lamp, 0xAA, 0x55, 0x51, 0x04, 28, 60, 1, 80);
        waitFor(() -> text(R.id.btn_on).equals("ON"));
        activity.findViewById(R.id.btn_on).performClick();
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x55, 0x00, 0x0D, 0x0A}, lampReceives(lamp, 6));
        assertEquals("0℃", text(R.id.tv_temperature));
        assertEquals("OFF", text(R.id.btn_on));
    }

    @Test
    public void releasingTheBrightnessBarSendsItsValue() throws Exception {
        ShadowBluetoothSocket lamp = startConnected();
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekBar3);
        // Only releasing the bar sends a command: 0x54 followed by the progress, so 77 goes out as
        // the byte 77.
        bar.setProgress(77);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x54, 77, 0x0D, 0x0A}, lampReceives(lamp, 6));
    }

    @Test
    public void setsTheDeviceClockInBcd() throws Exception {
        ShadowBluetoothSocket lamp = startConnected();
        // The current time rounded down to whole seconds, since the frame carries no milliseconds.
        long before = System.currentTimeMillis() / 1000 * 1000;
        menu(1);
        byte[] frame = lampReceives(lamp, 12);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x52, 0x06}, Arrays.copyOf(frame, 4));
        assertArrayEquals(new byte[]{0x0D, 0x0A}, Arrays.copyOfRange(frame, 10, 12));
        Calendar sent = Calendar.getInstance();
        // Bytes 4 to 9 hold, in BCD, the year past 2000, the month counted from 1, the day, hour,
        // minute and second; the decoded time must lie between the moment before the menu tap and
        // now.
        sent.set(2000 + bcd(frame[4]), bcd(frame[5]) - 1, bcd(frame[6]), bcd(frame[7]), bcd(frame[8]), bcd(frame[9]));
        assertTrue(sent.getTimeInMillis() / 1000 * 1000 >= before);
        assertTrue(sent.getTimeInMillis() <= System.currentTimeMillis());
        assertEquals(activity.getString(R.string.setupfinished) + LAMP, text(R.id.tv_info));
    }

    static int bcd(byte value) {
        // The high nibble gives the tens and the low nibble the units, so 0x27 decodes as 2 × 10 +
        // 7 = 27.
        return (value >> 4 & 0x0F) * 10 + (value & 0x0F);
    }

    @Test
    public void quitFinishesAndClosesTheSocket() throws Exception {
        startConnected();
        // Menu item 5 finishes BTClient, and destroying it leaves the socket disconnected.
        menu(5);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(activity._socket.isConnected());

        start();
        ViewGroup screen = (ViewGroup) activity.findViewById(R.id.tv_info).getParent();
        // The last child of the info text's parent also finishes the screen, here with no
        // connection at all.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        assertTrue(activity.isFinishing());
    }
}
