/*
 * Robolectric tests of the app's update check and download, run against an UpdateServer on
 * localhost that serves the files a test writes into a temporary folder. A test writes app.txt
 * (the version list, in GB2312) and maybe an apk, starts the activity, and picks menu entry 4 to
 * check for updates. It then polls the latest dialog message or toast with waitFor, since those
 * answers arrive later and not during the click. downloadedApk gives the shadow package manager
 * signatures for the downloaded archive and the installed app, and whether they match decides
 * between an install intent and a deleted file.
 */
package com.test.BTClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;

import updateserver.UpdateServer;

/** checkUpdate and updateApp against the update server stand-in in stubs/, on the port the build reserved. */
public class UpdateTest extends BTClientTestBase {

    /**
     * Only the BTClient entry should count, despite the other entry's higher versionCode 9. Its
     * versionCode 2 is above the 1 that, in another test, gets no offer.
     */
    static final String NEWER = "[{\"code\":\"其他\",\"versionCode\":9,\"versionName\":\"9.0\",\"apk\":\"other.apk\"},"
            + "{\"code\":\"BTClient\",\"versionCode\":2,\"versionName\":\"1.0\",\"apk\":\"BTClient.apk\"}]";

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Constants.APP_PATH was fixed when an earlier test loaded it: that stays this device's external storage
        File external = new File(Constants.APP_PATH).getParentFile();
        // The folder is created before Robolectric's environment is pointed at it.
        external.mkdirs();
        // External storage becomes the parent of APP_PATH, so the app's download folder lies
        // inside it.
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        // The port is taken from BASE_URL so that the app's requests reach this server. Its folder
        // is the temporary root, where serve() writes.
        server = UpdateServer.start(URI.create(Constants.BASE_URL).getPort(), served.getRoot());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void serve(String name, byte[] bytes) throws Exception {
        Files.write(new File(served.getRoot(), name).toPath(), bytes);
    }

    void appList(String json) throws Exception {
        // The list is written as GB2312 bytes; its entries include Chinese text, which must
        // survive that encoding.
        serve("app.txt", json.getBytes("GB2312"));
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing dialog or a dialog with no message view gives null, so a waitFor condition
        // stays false instead of throwing.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    void checkUpdateOffersIt() throws Exception {
        // Menu entry 4 starts the check. The offer comes later, so the test waits until the dialog
        // shows the hasnewversion text.
        menu(4);
        waitFor(() -> activity.getString(R.string.hasnewversion).equals(dialogMessage()));
    }

    /** Checks for an update and confirms the one offered. */
    void confirmUpdate() throws Exception {
        checkUpdateOffersIt();
        // This is cleared so that a later getNextStartedActivity sees only what the confirm click
        // started.
        shadowOf(activity).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void waitForToast(int text) throws Exception {
        waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Says what the device's package manager answers for the downloaded file and for the installed app. */
    File downloadedApk(String signer) {
        File file = new File(Constants.APP_PATH, "BTClient.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.obm.BTClient";
        archive.signatures = new Signature[]{new Signature(signer)};
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.setPackageArchiveInfo(file.getAbsolutePath(), archive);
        // The installed app is signed "0102". Downloads given the same signer match it, while
        // "0304" does not.
        packages.getInternalMutablePackageInfo("com.obm.BTClient").signatures = new Signature[]{new Signature("0102")};
        return file;
    }

    @Test
    public void newerVersionIsOfferedAndAServerThatDoesNotAnswerIsReported() throws Exception {
        appList(NEWER);
        start();
        checkUpdateOffersIt();

        // Once the server is stopped, the next check cannot connect and must end in the
        // updateerror toast.
        server.stop(0);
        menu(4);
        waitForToast(R.string.updateerror);
    }

    @Test
    public void onlyANewerEntryOfThisAppCountsByCodeOrByName() throws Exception {
        appList("[{\"code\":\"其他\",\"versionCode\":9,\"versionName\":\"9.0\",\"apk\":\"other.apk\"},"
                + "{\"code\":\"BTClient\",\"versionCode\":1,\"versionName\":\"1.0\",\"apk\":\"BTClient.apk\"}]");
        start();
        menu(4);
        waitForToast(R.string.nonewversion);

        // The versionCode stays at 1 but the versionName changes to 1.1, and this is still
        // offered, so a different name alone counts as newer.
        appList("[{\"code\":\"BTClient\",\"versionCode\":1,\"versionName\":\"1.1\",\"apk\":\"BTClient.apk\"}]");
        checkUpdateOffersIt();
    }

    @Test
    public void downloadsAndInstallsAnApkSignedLikeTheApp() throws Exception {
        // 20000 bytes from a Random seeded with 1 give the same file on every run, and the
        // download can be compared to it byte for byte.
        byte[] apk = new byte[20000];
        new Random(1).nextBytes(apk);
        serve("BTClient.apk", apk);
        appList(NEWER);
        start();
        File file = downloadedApk("0102");
        confirmUpdate();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.circle_progress));

        waitFor(() -> !progress.isShowing());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk is handed to the installer as a content URI from a file provider, not as a file
        // path.
        assertEquals("content://fileprovider/external/BTClient/BTClient.apk", install.getDataString());

        // a server that streams the file, with no Content-Length, gets it installed too
        server.createContext(URI.create(Constants.BASE_URL).getPath() + "weixin/download", exchange -> {
            // A length of 0 makes HttpServer send a chunked body with no Content-Length. This
            // context's longer path wins over the server's "/" context.
            exchange.sendResponseHeaders(200, 0);
            // One handler answers both requests, and a query ending in app.txt marks a request for
            // the list.
            exchange.getResponseBody().write(exchange.getRequestURI().getQuery().endsWith("app.txt") ? NEWER.getBytes("GB2312") : apk);
            exchange.close();
        });
        confirmUpdate();
        Dialog streaming = ShadowDialog.getLatestDialog();
        waitFor(() -> !streaming.isShowing());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void apkOfAnotherSignerIsDeletedAndNoNetworkIsReported() throws Exception {
        // These three bytes are no real apk. The shadow package manager still reports archive info
        // for the path, so only the signer decides.
        serve("BTClient.apk", new byte[]{1, 2, 3});
        appList(NEWER);
        start();
        File file = downloadedApk("0304");
        confirmUpdate();
        waitForToast(R.string.updateerror);
        // An archive signed by someone else is deleted, and no install intent is started.
        assertFalse(file.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A null active network makes the device look offline. The nonet toast is checked right
        // after the confirm click, without waiting.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        confirmUpdate();
        assertEquals(activity.getString(R.string.nonet), ShadowToast.getTextOfLatestToast());
    }
}
