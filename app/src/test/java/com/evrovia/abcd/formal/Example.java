/*
 * Drives the native module end to end on Robolectric the way a React Native page would, printing
 * what each callback or promise hands back. It first sets up temporary external storage, a host
 * activity, a bridge context and the module. It then calls the module's methods in turn. The steps
 * chain: the downloaded file's address feeds installApk, and the face-verify screen's photo record
 * is what dataToJS reads at the end.
 */
package com.evrovia.abcd.formal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.evrovia.abcd.formal.faceverify.MainActivity;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start: does React Native's part (the page, the bridge, JS's calls) on Robolectric's Android, and prints
 * what JS would receive. Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Keeps the value the latest promise resolved with, so the download's resolved path can be
     * passed to installApk.
     */
    static Object resolved;

    static PromiseImpl promise(String method) {
        // Resolve prints and records the first argument; reject prints only the message and leaves
        // resolved as it was.
        return new PromiseImpl(args -> System.out.println(method + " resolved: " + (resolved = args[0])), null) {
            @Override
            public void reject(String code, String message) {
                System.out.println(method + " rejected: " + message);
            }
        };
    }

    @Test
    public void run() throws Exception {
        // Both storage roots point at one temporary directory, so the download destination lands
        // in a writable folder.
        Path sdcard = Files.createTempDirectory("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(page);
        // Resuming makes page the context's current activity; without it the module methods take
        // their fallbacks, as MyModuleTest shows.
        context.onHostResume(page);
        MyModule module = (MyModule) new MyPackage().createNativeModules(context).get(0);

        module.getVersionCode(args -> System.out.println("getVersionCode: " + args[0]));
        module.openNetworkSettings(args -> System.out.println("openNetworkSettings: " + args[0]
                + ", opened " + shadowOf(page).getNextStartedActivity().getData()));

        module.download(JavaOnlyMap.of("url", "http://127.0.0.1:8000/files/app-v2.apk", "title", "app-v2"), promise("download"));
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow manager's first request has id 0; marking it successful, broadcasting
        // completion for id 0 and idling the main looper delivers the broadcast, so the download
        // promise resolves.
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(page.getMainLooper()).idle();

        // The install permission is granted first, because without it installApk rejects.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        module.installApk((String) resolved, promise("installApk"));
        System.out.println("installer opened: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        module.startFaceVerify("{\"name\":\"张三\",\"idCard\":\"110101199001011234\"}");
        // The face-verify screen is built from the intent the module started, so it carries the
        // params extra.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Answering the camera request with an 8 by 8 bitmap lets the screen build its record
        // before dataToJS reads it.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        module.dataToJS(args -> System.out.println("dataToJS: " + args[0]), args -> System.out.println("dataToJS failed: " + args[0]));
    }
}
