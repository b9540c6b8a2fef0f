/*
 * Opens the system image picker as soon as the screen is created. When the result comes back, it
 * copies the chosen content into a new file in the app's cache directory and hands that file on
 * through the shared Global.toUploadFile. The copy is streamed in 8 KB chunks. On any exception
 * the field is left untouched and only an error is logged, and the screen finishes in every case.
 */
package com.jph.simple;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalritra.play.global.Global;
import com.zalritra.play.global.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The avatar picker: opens Android's own picture picker, keeps the picked picture as a file,
 * sets Global.toUploadFile and finishes; SettingUserinfoActivity.onResume then uploads it.
 */
public class SimpleActivity extends Activity {

    private static final String TAG = "SimpleActivity";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, or a reply without a content Uri skips the copy
        // entirely.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The millisecond timestamp gives each pick its own name, and the .png suffix is set
            // whatever format the content has.
            File file = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".png");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // Set only after the whole copy completed, so a copy that throws part way never
                // reaches the field.
                Global.toUploadFile = file;
            } catch (Exception e) {
                LogUtil.e(TAG, "picked picture not kept: " + e);
            }
        }
        // Runs on every path, so the user returns to the calling screen even when nothing was
        // picked.
        finish();
    }
}
