/*
 * Exposes native Android operations to React Native JavaScript: launching the face-verify
 * activity, reading a "data" intent extra, opening this app's system details page, reporting the
 * version code, and downloading and installing an APK. Downloads take two steps. download enqueues
 * a DownloadManager request and stores its promise under the returned download id. The shared
 * dmReceiver then settles that promise when the system broadcasts completion. The receiver is
 * registered when the pending-promise map is empty at the start of a download, and it unregisters
 * itself when the map empties again.
 */
package com.evrovia.abcd.formal;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.evrovia.abcd.formal.faceverify.MainActivity;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Suppresses warnings for deprecated platform calls used below, such as versionCode,
 * allowScanningByMediaScanner, setVisibleInDownloadsUi and getExternalStoragePublicDirectory.
 */
@SuppressWarnings("deprecation")
public class MyModule extends ReactContextBaseJavaModule {

    /**
     * Static and overwritten by every constructor, so the most recently created module's context
     * is the one that download, dmReceiver and installApk use.
     */
    public static ReactApplicationContext reactContext;

    /**
     * Set on every download call before its promise is stored, so whenever dmReceiver finds a
     * pending promise this field has already been assigned.
     */
    private DownloadManager downloadManager;

    /**
     * Pending downloads keyed by the id that enqueue returns. A concurrent map is used because
     * React methods and broadcast delivery can run on different threads.
     */
    private final Map<Long, Promise> promises = new ConcurrentHashMap<>();

    public MyModule(ReactApplicationContext reactContext) {

        super(reactContext);
        MyModule.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.MyModule.
        return "MyModule";
    }

    /**
     * 打开人证识别Activity
     */
    @ReactMethod
    public void startFaceVerify(String param) {
        System.out.println(" dev android module par " + param);
        try {
            Activity currentActivity = getCurrentActivity();
            // With no current activity the call does nothing, and JavaScript gets no error.
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, MainActivity.class);
                System.out.println(" dev android module par " + param);
                // The raw string is handed to MainActivity under the "params" key.
                intent.putExtra("params", param);
                currentActivity.startActivity(intent);
            }
        } catch (Exception e) {
            // Any launch failure surfaces in JavaScript as an argument error that carries the
            // original message.
            throw new JSApplicationIllegalArgumentException("不能打开Activity : " + e.getMessage());
        }
    }

    @ReactMethod
    public void dataToJS(Callback successCallback, Callback errorCallBack) {
        try {
            Activity currentActivity = getCurrentActivity();
            // A null current activity throws here, and the catch reports the exception message
            // through errorCallBack.
            String record = currentActivity.getIntent().getStringExtra("data");
            if (TextUtils.isEmpty(record)) {
                // A missing or empty extra is replaced with a fixed placeholder, so
                // successCallback never receives an empty string.
                record = "没有数据";
            }
            successCallback.invoke(record);
        } catch (Exception e) {
            String errMsg = e.getMessage();
            errorCallBack.invoke(errMsg);
        }
    }

    @ReactMethod
    public void openNetworkSettings(Callback callback) {

        Activity currentActivity = getCurrentActivity();
        // Without an activity the callback gets false.
        if (currentActivity == null) {
            callback.invoke(false);
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package:" URI that names this app selects its application-details settings
            // screen.
            Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
            intent.setData(uri);
            currentActivity.startActivity(intent);
            callback.invoke(true);
        } catch (Exception e) {
            // On failure the callback gets the exception message instead of a boolean, so
            // JavaScript can receive true, false or a string.
            callback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getVersionCode(Callback callback) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            PackageManager packageManager = activity.getPackageManager();
            try {
                // Flags of 0 request only basic package info, which is enough to read versionCode.
                PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                callback.invoke(packageInfo.versionCode);
            } catch (Exception e) {
                // -1 signals failure, both here and when there is no activity.
                callback.invoke(-1);
            }
        } else {
            callback.invoke(-1);
        }
    }

    /**
     * 下载文件
     *
     * @param params  example:
     *                {
     *                url:string, // 下载链接 必须
     *                title:string, // 标题
     *                description:string // 描述
     *                }
     */
    @ReactMethod
    public void download(ReadableMap params, Promise promise) {
        // The url key is required; without it the promise is rejected and nothing is registered.
        if (params.hasKey("url")) {
            String url = params.getString("url");

            // The title falls back to the package name and also names the saved file; for example,
            // the title "update" saves to Downloads/update.apk.
            String title = params.hasKey("title") ? params.getString("title") : reactContext.getPackageName();
            String description = params.hasKey("description") ? params.getString("description") : null;

            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The receiver is registered only when no other download is pending, so one
            // registration serves every concurrent download.
            if (promises.isEmpty()) {
                reactContext.registerReceiver(dmReceiver, intentFilter);
            }

            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            if (null != title) {
                request.setTitle(title);
            }
            if (null != description) {
                request.setDescription(description);
            }
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The destination is always <title>.apk in the public Downloads folder, whatever the
            // URL's extension.
            request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), title + ".apk")));
            request.setVisibleInDownloadsUi(true); // 在系统下载界面中显示
            // The MIME type comes from the URL's extension; a URL ending in "app.apk" gives "apk",
            // which maps to the package-archive type, and an unknown extension gives null.
            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
            downloadManager = (DownloadManager) reactContext.getSystemService(Context.DOWNLOAD_SERVICE);

            // The id that enqueue returns becomes the key that the completion broadcast carries
            // back.
            try {
                //加入下载队列
                promises.put(downloadManager.enqueue(request), promise);
            } catch (Exception e) {
                e.printStackTrace();
                // Enqueue failed, so nothing was added to the map; if no other download is
                // pending, this undoes the registration made above.
                if (promises.isEmpty()) {
                    reactContext.unregisterReceiver(dmReceiver);
                }
                promise.reject("Error", e.getMessage());
            }

        } else {
            promise.reject("Error", "Missing the download url");
        }
    }

    BroadcastReceiver dmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Removing the entry claims the promise, so broadcasts for ids this module did not
                // start, or has already handled, are ignored.
                Promise promise = promises.remove(downloadId);
                if (promise == null) {
                    return;
                }
                // The last pending download has finished, so the receiver detaches itself.
                if (promises.isEmpty()) {
                    reactContext.unregisterReceiver(this);
                }

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);

                // The promise is resolved only when a row exists and its status is successful; a
                // missing row or any other status leads to the rejection below.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        String fileUri;
                        // From API 24 the resolved value is the COLUMN_LOCAL_URI string; older
                        // versions return the COLUMN_LOCAL_FILENAME path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        } else {
                            fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        }

                        // The cursor is closed on both the success and failure paths before the
                        // promise is settled.
                        cursor.close();
                        promise.resolve(fileUri);
                        return;
                    }
                }

                cursor.close();
                promise.reject("Error", "Something wrong when getting the file downloaded");
            }
        }
    };


    /**
     * 安装 apk
     */
    @ReactMethod
    public void installApk(String filePath, Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 installing packages requires the user's grant; without it the promise is
            // rejected and no settings screen is opened.
            boolean haveInstallPermission = reactContext.getPackageManager().canRequestPackageInstalls();
            if (!haveInstallPermission) {
                promise.reject("Error", "暂无权限！");
                return;
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Lets the installer read the content URI passed to it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 此处 filePath 长这样"file:///storage/emulated/0/download/xxx.apk"
                File file = new File(filePath.replace("file:///", "/"));
                String name = reactContext.getApplicationContext().getPackageName();
                String authority = name + ".provider";
                Uri uri = FileProvider.getUriForFile(reactContext, authority, file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                // Below API 24 filePath is wrapped unchanged, so the caller must pass a plain file
                // path.
                Uri uri = Uri.fromFile(new File(filePath));
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }

            reactContext.startActivity(intent);
            // The promise resolves once the installer is launched, not when installation finishes.
            promise.resolve("success");
        } catch (Exception e) {
            promise.reject("Error", e.getMessage());
        }
    }
}
