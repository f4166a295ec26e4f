/*
 * Checks each native method of the module under Robolectric by collecting every callback and
 * promise value in one list and comparing it with the expected sequence. Before each test a fresh
 * temporary external storage, a resumed host page and a module created through the package are set
 * up. One test swaps in a module whose context has no resumed page, to check each method's
 * fallback. Face verification is driven through the camera screen twice, first cancelled and then
 * accepted.
 */
package com.evrovia.abcd.formal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.evrovia.abcd.formal.faceverify.MainActivity;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyModuleTest {

    /**
     * Values are appended in call order, so assertions compare whole sequences and js.remove(0)
     * takes the oldest entry.
     */
    private final List<Object> js = new ArrayList<>();
    /**
     * Rejections are stored as text with a "rejected: " prefix, so one list holds both outcomes.
     */
    private final PromiseImpl promise = new PromiseImpl(args -> js.add(args[0]), null) {
        @Override
        public void reject(String code, String message) {
            js.add("rejected: " + message);
        }
    };
    private Activity page;
    private ReactApplicationContext context;
    private MyModule module;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
        // The public directory is the same temporary root, so download destinations resolve under
        // it, matching the Download/app.apk path the download test expects.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        page = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(page);
        context.onHostResume(page);
        module = (MyModule) new MyPackage().createNativeModules(context).get(0);
    }

    @Test
    public void faceVerifyHandsThePhotoRecordToJs() throws Exception {
        module.startFaceVerify("{\"id\":\"1\"}");
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        MainActivity screen = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled capture stores no record, yet the screen still finishes and dataToJS reports
        // the no-data message.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        module.dataToJS(args -> js.add(args[0]), null);
        assertEquals("没有数据", js.remove(0));

        // A new screen is needed because the first has finished; it starts the same camera intent,
        // so the first round's camera intent still matches its request.
        screen = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        module.dataToJS(args -> js.add(args[0]), null);
        JSONObject record = new JSONObject((String) js.get(0));
        assertEquals("{\"id\":\"1\"}", record.getString("params"));
        // A JPEG stream begins with the bytes FF D8, so the first two decoded bytes show the photo
        // was compressed as JPEG.
        byte[] jpeg = Base64.decode(record.getString("photo"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void withoutPageEachMethodGivesItsFallback() {
        // This context is never resumed, so the module has no current activity; the expected
        // fallbacks, in call order, are the error callback, false and -1.
        module = new MyModule(new ReactApplicationContext(page));
        module.dataToJS(null, args -> js.add("error"));
        module.openNetworkSettings(args -> js.add(args[0]));
        module.getVersionCode(args -> js.add(args[0]));
        assertEquals(List.of("error", false, -1), js);
    }

    @Test
    public void openNetworkSettingsOpensTheAppPage() {
        module.openNetworkSettings(args -> js.add(args[0]));
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The expected data uri is the scheme package followed by the application id, i.e. this
        // app's own details page.
        assertEquals("package:com.evrovia.abcd.formal", settings.getDataString());
        assertEquals(List.of(true), js);
    }

    @Test
    public void getVersionCodeReadsTheManifest() {
        module.getVersionCode(args -> js.add(args[0]));
        assertEquals(List.of(1), js);
    }

    @Test
    public void downloadQueuesTheApkAndAnswersOnCompletion() {
        // A map without url must reject, and the loop below still expects its first queued request
        // at id 0.
        module.download(JavaOnlyMap.of("title", "app"), promise);
        assertEquals("rejected: Missing the download url", js.remove(0));

        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Id 0 is marked successful and resolves with the file uri, while id 1 is marked failed
        // and rejects; both use the title "app", so both target Download/app.apk.
        for (int id = 0; id < 2; id++) {
            module.download(JavaOnlyMap.of("url", "http://127.0.0.1:8000/files/app-v2.apk", "title", "app"), promise);
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
            assertTrue(request.getDestination().getPath().endsWith("/Download/app.apk"));
            assertEquals("app", request.getTitle());
            assertEquals("application/vnd.android.package-archive", request.getMimeType());
            request.setStatus(id == 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
            // Idling the main looper delivers the completion broadcast before the next round or
            // the final assertion.
            shadowOf(page.getMainLooper()).idle();
        }
        assertEquals(List.of(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Download/app.apk")).toString(),
                "rejected: Something wrong when getting the file downloaded"), js);
    }

    @Test
    public void installApkNeedsThePermissionThenOpensTheInstaller() {
        // Built from the storage root so it names the file the download test would produce.
        String path = "file://" + Environment.getExternalStorageDirectory() + "/Download/app.apk";
        // The first call comes before the install permission is granted and is expected to reject;
        // the second, after granting, resolves with "success" and opens the installer.
        module.installApk(path, promise);
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        module.installApk(path, promise);
        assertEquals(List.of("rejected: 暂无权限！", "success"), js);
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getDataString().startsWith("content://com.evrovia.abcd.formal.provider/"));
    }
}
