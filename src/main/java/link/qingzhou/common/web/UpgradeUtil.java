/*
 * Downloads a zipped web bundle, unpacks it into the app's files directory and stores the
 * archive's file name in shared preferences as the installed version. startUpgrade compares the
 * last segment of the URL with that stored name, and also checks that a directory named after it
 * exists. It downloads only when the names differ or the directory is missing, using Glide on an
 * AsyncTask. On success it copies and unzips the archive, saves the name and reports back through
 * UpgradeCallback. The getWebVersion methods read package.json from a web directory into a
 * QzVersion, taking the directory either as a given path or from the path stored under
 * SP_KEY_VERSION_PATH.
 */
package link.qingzhou.common.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.hutool.core.util.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.IOException;

import link.qingzhou.common.utils.SharedPreferencesUtils;
import link.qingzhou.common.utils.StringUtils;

import org.apache.commons.io.FileUtils;

public class UpgradeUtil {
    public static final String TAG = "web-upgrade";

    public static final String SP_KEY_VERSION_FILE = "web_version_file";
    public static final String SP_KEY_VERSION_PATH = "web_version_path";

    public interface UpgradeCallback {
        /**
         * 进度回调
         *
         * @param progress
         * @param msg
         */
        void onProgress(int progress, String msg);

        /**
         * result回调
         *
         * @param code #1 成功, #2 更新失败, 未更新， #3 下载失败， # 4 解压失败
         * @param msg
         */
        void onResult(boolean result, int code, String msg);
    }

    /**
     * 获取Web应用的版本信息
     *
     * @param webPath Web应用所在路径
     * @return Web应用版本对象
     */
    public static QzVersion getWebVersion(String webPath) {
        // A slash is inserted here, so webPath may be given without a trailing separator.
        String name = webPath + "/package.json";
        QzVersion qzVersion = null;
        String content = StringUtils.getStringFromFile(new File(name));
        // Empty content leaves the result null instead of being parsed.
        if (!StringUtils.isEmpty(content)) {
            qzVersion = JSON.parseObject(content, QzVersion.class);
        }
        return qzVersion;
    }


    /**
     * 获取Web应用的版本信息
     *
     * @param context 上下文
     * @return Web应用版本对象
     */
    public static QzVersion getWebVersion(Context context) {
        SharedPreferences sp = SharedPreferencesUtils.get(context);
        String path = sp.getString(SP_KEY_VERSION_PATH, null);
        Log.i(TAG, "getWebVersion, path: " + path);
        if (!StringUtils.isEmpty(path)) {
            // Path and file name are joined with no separator, so the stored path must end with a
            // slash; for example /data/web/ gives /data/web/package.json.
            File file = new File(path + "package.json");
            String content = StringUtils.getStringFromFile(file);
            Log.i(TAG, "web version: " + content);
            if (!StringUtils.isEmpty(content)) {
                return JSON.parseObject(content, QzVersion.class);
            }
        }
        return null;
    }

    /**
     * 启动一键更新
     *
     * @param context  context
     * @param url      地址
     * @param callback 完成回调
     */
    public static void startUpgrade(Context context,
                                    final String url,
                                    final UpgradeCallback callback) {
        // With no callback there is nowhere to report to, so the method only logs and returns.
        if (callback == null) {
            Log.e(TAG, "callback为null");
            return;
        }

        if (url == null) {
            // 参数异常
            if (callback != null) {
                // A null URL is reported with code 2, the same code used when no update is needed.
                callback.onResult(false, 2, "参数异常");
            }
            return;
        }

        String versionFile = null;
        SharedPreferences sp = SharedPreferencesUtils.get(context);
        // The archive name saved by the last successful upgrade serves as the local version; null
        // means nothing has been installed.
        String local = sp.getString(SP_KEY_VERSION_FILE, null);
        if (local == null) {
            Log.i(TAG, "local version is null");
        } else {
            Log.i(TAG, "local version file : " + local);
            versionFile = local;
        }
        // Takes the text after the last slash, so a/b/dist-1.2.zip gives dist-1.2.zip. A URL with
        // no slash gives the whole string, because lastIndexOf returns -1.
        String targetFile = url.substring(url.lastIndexOf('/') + 1);

        // 获取目录，如果web目录不存在，就需要更新
        if (!TextUtils.isEmpty(targetFile)) {
            // The directory name is the part before the first dot, so dist-1.2.zip maps to
            // files/dist-1.
            String fileName = targetFile.split("\\.")[0];
            File webDir = new File(context.getFilesDir() + "/" + fileName);
            if (!webDir.exists() || !webDir.isDirectory()) {
                Log.d(TAG, "web目录不存在，需要更新");
                // Clearing versionFile makes the comparison below treat the bundle as not
                // installed, so it is downloaded even when the stored name matches.
                versionFile = null;
            } else {
                Log.d(TAG, "web目录存在，不用更新");
            }
        }

        // 如果本地版本和服务器版本一致，不需要更新
        if (targetFile != null &&
                (versionFile == null || !targetFile.equals(versionFile))) {
            // 需要下载
            new AsyncTask<Object, Void, File>() {
                @Override
                protected void onPostExecute(File file) {
                    super.onPostExecute(file);
                    if (file != null) {
                        Log.d(TAG, "下载成功，file download: " + file.getAbsolutePath());
                        // The archive is copied to files/<archive name>, but it is the downloaded
                        // file, not the copy, that gets unzipped.
                        String path = context.getFilesDir().getAbsolutePath() + "/" + targetFile;
                        try {
                            File targetFileTmp = new File(path);
                            FileUtils.copyFile(file, targetFileTmp);

                            // 创建Web应用目录
                            File webDir = new File("" + context.getFilesDir());
                            if (!webDir.exists() || !webDir.isDirectory()) {
                                webDir.mkdirs();
                            }
                            Log.d(TAG, "解压: " + file.getAbsoluteFile() + "到" + webDir);
                            ZipUtil.unzip(file, webDir);
                            // 保存版本信息
                            SharedPreferencesUtils.get(context).edit().putString(SP_KEY_VERSION_FILE, targetFile).commit();

                            // 成功回调
                            callback.onResult(true, 1, targetFile);

                            // Both files are deleted only after success is reported; if an
                            // exception occurs, both are left on disk.
                            file.delete();
                            targetFileTmp.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An IOException from copying or unzipping gives code 4; any other
                            // exception also gives code 4, with its message appended.
                            callback.onResult(false, 4, "解压失败");
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(false, 4, "未知错误：" + e.getMessage());
                        }
                    } else {
                        Log.e(TAG, "版本下载失败");
                        // Code 3 covers both a null result and an exception inside doInBackground.
                        callback.onResult(false, 3, "版本下载失败");
                    }
                }

                @Override
                protected File doInBackground(Object... objects) {
                    try {
                        // downloadOnly at original size fetches the raw bytes into Glide's cache,
                        // and get() blocks this background thread until that finishes.
                        FutureTarget<File> task = Glide.with(context)
                                .load(Uri.parse(url))
                                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                        File file = task.get();
                        if (file != null) {
                            // Progress jumps straight to 90 whether or not the file arrived, and
                            // this call is made on the background thread, not the main one.
                            callback.onProgress(90, "下载成功.");
                        } else {
                            callback.onProgress(90, "下载失败.");
                        }
                        return file;
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onProgress(90, "下载失败.");
                    }
                    return null;
                }
            }.execute(url);
        } else {
            Log.i(TAG, "未发现更新");
            if (callback != null) {
                // A matching name with an existing directory ends here, reporting false with code
                // 2.
                callback.onResult(false, 2, "版本未更新");
            }
        }
    }

}
