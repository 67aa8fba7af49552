package com.test.BTClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import SharedPreferencesUtil.SharedPreferencesUtil;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts BTClient as the launcher does; the lamp is the far side of Robolectric's Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public abstract class BTClientTestBase {

    static final String LAMP = "00:11:22:33:44:55";

    ActivityController<BTClient> controller;
    BTClient activity;

    @Before
    public void defaults() {
        // Constants' statics outlive a test in Robolectric's class loader
        Constants.temperaturemin = 25;
        Constants.temperaturemax = 30;
        Constants.humiditymin = 50;
        Constants.humiditymax = 70;
        Constants.alertsong = true;
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    BTClient start() {
        controller = Robolectric.buildActivity(BTClient.class).setup();
        activity = controller.get();
        // the ringer is on, as on a phone, so that the alarms can be heard
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        idle();
        return activity;
    }

    static SharedPreferencesUtil saved() {
        return new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
    }

    /** Starts BTClient with the lamp's address saved, so that it connects by itself. */
    void startWithLampSaved() {
        saved().addString(Constants.sp_bt_address, LAMP);
        start();
    }

    ShadowBluetoothSocket startConnected() throws InterruptedException {
        startWithLampSaved();
        waitFor(() -> text(R.id.tv_info).equals(activity.getString(R.string.connectok) + LAMP));
        return shadowOf(activity._socket);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the title bar's menu and taps an item. */
    void menu(int item) {
        activity.findViewById(R.id.btn_submit).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    static void lampSends(ShadowBluetoothSocket lamp, int... frame) throws IOException {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        lamp.getInputStreamFeeder().write(bytes);
    }

    /** BTClient's hot (ringtoneHot) or cold (ringtoneCold) alarm. */
    Ringtone ringtone(String name) throws ReflectiveOperationException {
        Field field = BTClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Ringtone) field.get(activity);
    }

    /** What the app wrote to the lamp: waits for count bytes, then takes them. */
    static byte[] lampReceives(ShadowBluetoothSocket lamp, int count) throws Exception {
        PipedInputStream sink = lamp.getOutputStreamSink();
        for (int i = 0; i < 500 && sink.available() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(sink.available() >= count);
        byte[] bytes = new byte[count];
        new DataInputStream(sink).readFully(bytes);
        return bytes;
    }
}
