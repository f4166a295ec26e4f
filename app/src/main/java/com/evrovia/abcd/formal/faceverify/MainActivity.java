/*
 * Takes one camera photo and packs it with the launching intent's params string into a JSON
 * record, with the photo as a Base64 JPEG. It stores the record as the "data" extra on the intent
 * of the React Native host's current activity. The screen finishes whether the capture succeeds,
 * is cancelled or fails.
 */
package com.evrovia.abcd.formal.faceverify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.evrovia.abcd.formal.MyModule;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * 人证识别：拍照后把记录 {params, photo} 交给 React Native 页面
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

    private static final int REQUEST_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            try {
                // The camera's small result bitmap is read from the "data" extra; any failure here
                // or below, including absent extras, is only logged, so no record is stored and
                // finish still runs.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                JSONObject record = new JSONObject();
                record.put("params", getIntent().getStringExtra("params"));
                record.put("photo", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                // The record goes onto the host activity's intent rather than into a result
                // intent, so a reader must look at that intent after this screen has finished.
                MyModule.reactContext.getCurrentActivity().getIntent().putExtra("data", record.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
