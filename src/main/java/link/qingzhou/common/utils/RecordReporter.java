/*
 * Stores live face photos for recognition records as JPEG files at quality 90. init must run
 * first; until then, and whenever the saveLiveFace setting is off or the image is null,
 * saveLiveFaceImage does nothing.
 */
package link.qingzhou.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import link.qingzhou.common.config.DeviceConfigV2;

/**
 * 识别记录的现场照片：配置 saveLiveFace 打开时，按记录 id 保存为 files/liveFace/&lt;id&gt;.jpg
 */
public class RecordReporter {
    private static final String TAG = "RecordReporter";
    private static RecordReporter instance;

    private File liveFaceDir;

    public static synchronized RecordReporter get() {
        if (instance == null) {
            instance = new RecordReporter();
        }
        return instance;
    }

    public void init(Context context) {
        liveFaceDir = new File(context.getFilesDir(), "liveFace");
        liveFaceDir.mkdirs();
    }

    public void saveLiveFaceImage(Bitmap image, String recordId) {
        if (liveFaceDir == null || image == null || !DeviceConfigV2.get().getBoolean("saveLiveFace")) {
            return;
        }
        // A repeated record id overwrites the earlier file; write errors are only logged.
        try (FileOutputStream out = new FileOutputStream(new File(liveFaceDir, recordId + ".jpg"))) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Log.e(TAG, "saveLiveFaceImage: " + e.getMessage());
        }
    }
}
