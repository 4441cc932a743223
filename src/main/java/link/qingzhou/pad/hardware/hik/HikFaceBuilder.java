/*
 * Keeps the face engine's enrolled faces in step with a list of cached face features. build asks
 * the engine for its current UUIDs, deletes those with no matching cache id, and enrolls each
 * cached face the engine does not already hold. Each image is fetched through Glide, copied to a
 * .jpg in the external cache's tempFace folder and passed to the SDK on its own. init must run
 * first: it sets the context used for Glide and the cache folder, and registers for EventBus so
 * onMessageEvent can log per-face results once the SDK reports the build done.
 */
package link.qingzhou.pad.hardware.hik;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.hikvision.smarteyes.facelib.FaceBuildBean;
import com.hikvision.smarteyes.smartdev.FaceSdk;
import com.hikvision.smarteyes.smartdev.data.BuildModelEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import link.qingzhou.common.cache.IFaceFeatureBuilder;
import link.qingzhou.common.dto.FaceFeatureCache;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HikFaceBuilder implements IFaceFeatureBuilder {
    private static final String TAG = "HikFaceBuilder";

    /**
     * Set only by init; mergerCachedData needs it for the cache folder and for Glide.
     */
    Context context;

    public void init(Context context) {
        this.context = context;
        EventBus.getDefault().register(this);
    }

    @Override
    public void build(List<FaceFeatureCache> list) {
        // A null or empty list returns before the engine is touched, so no engine faces are
        // deleted in that case.
        if (list == null || list.size() == 0) {
            Log.i(TAG, "build, size: 0");
            return;
        }
        Log.i(TAG, "build, size: " + list.size());
        // The two empty lists are filled by mergerCachedData with ids to delete and faces to
        // build.
        mergerCachedData(FaceSdk.get().getAllFaceUuid(), list, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Changes cachedFaces in place: entries already in the engine are removed from the caller's
     * list.
     */
    private void mergerCachedData(List<String> faceUuids, List<FaceFeatureCache> cachedFaces, List<String> idsWillBeDeleted, List<FaceBuildBean> addOrReplace) {
        // 引擎里有的，缓存表里没有的，删除
        if (faceUuids != null && faceUuids.size() > 0) {
            for (String i : faceUuids) {
                FaceFeatureCache m = null;
                for (FaceFeatureCache j : cachedFaces) {
                    // Ids are compared as strings, so a cached id of 42 matches the engine UUID
                    // "42".
                    if (String.valueOf(j.getId()).equals(i)) {
                        m = j;
                        // Breaking right after the remove keeps the loop from touching the changed
                        // list again; the entries left afterwards are the ones the engine lacks.
                        cachedFaces.remove(j);
                        break;
                    }
                }
                if (m == null) idsWillBeDeleted.add(i);
            }
        }

        // 设置要建模的数据，剩余的是待新增的
        for (FaceFeatureCache i : cachedFaces) {
            FaceBuildBean bean = new FaceBuildBean();
            // Using the cache id as the UUID lets a later sync match this face in the comparison
            // above.
            bean.setFaceUuid(String.valueOf(i.getId()));
            bean.setPicPath(i.getUserFaceImg());
            addOrReplace.add(bean);
        }

        Log.i(TAG, "syncFace, willDelete: " + idsWillBeDeleted.size() + ", willBuild = " + addOrReplace.size());
        // == 开始操作引擎
        // 1. delete
        long before = System.currentTimeMillis();
        for (String i : idsWillBeDeleted) {
            FaceSdk.get().deleteFace(i);
        }
        Log.d(TAG, "delete face, use time: " + (System.currentTimeMillis() - before));

        // 2. build
        // 先删除缓存
        String facePath = context.getExternalCacheDir() + "/tempFace/";
        try {
            File folder = new File(facePath);
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            // Clears files from earlier runs so the folder holds only this run's copies.
            File[] file = folder.listFiles();
            if (file != null && file.length > 0) {
                for (File f : file) {
                    f.delete();
                    Log.i(TAG, "delete face file: " + f.getName());
                }
            }
        } catch (Exception e) {
            // A failure while clearing is only logged, and building still goes ahead.
            e.printStackTrace();
        }
        for (FaceBuildBean i : addOrReplace) {
            try {
                // A one-element list per face means a failed download or copy skips only that
                // face.
                List<FaceBuildBean> temp = new ArrayList<>();
                // 图片先加载到本地
                File cache = Glide.with(context).load(Uri.parse(i.getPicPath())).downloadOnly(1000, 1000).get();
                // glide按照内部定义的命名，会只有一个无扩展名的文件，然后内部还有元数据文件，sdk不能处理，所以我们自己复制到一个新文件
                if (cache != null) {
                    // For example, UUID "42" is copied to tempFace/42.jpg.
                    File newFile = new File(facePath + i.getFaceUuid() + ".jpg");
                    copy(cache, newFile);
                    FaceBuildBean bean = new FaceBuildBean();
                    bean.setFaceUuid(String.valueOf(i.getFaceUuid()));
                    bean.setPicPath(newFile.getAbsolutePath());
                    temp.add(bean);
                }

                // If Glide returned null, temp is empty and faceBuild still runs with no faces;
                // results 0 and 1 are not logged as errors.
                int r = FaceSdk.get().faceBuild(temp);
                if (r != 0 && r != 1) {
                    Log.e(TAG, "build error: " + r);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The nested finally blocks close dst before
     * src, and still close src if opening dst throws.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Runs on an EventBus background thread. It logs progress for every event and reads the SDK's
     * per-face results only once the event is done; a nonzero errCode marks a failure.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(BuildModelEvent event) {
        Log.i(TAG, "BuildModelEvent: " + event.getProgress());
        if (event.isDone()) {
            List<FaceBuildBean> result = FaceSdk.get().getFaceBuildResult();
            for (FaceBuildBean i : result) {
                if (i.getErrCode() != 0) {
                    Log.e(TAG, "face build fail, id: " + i.getFaceUuid() + ", err: " + i.getErrCode());
                } else {
                    Log.e(TAG, "face build success, id: " + i.getFaceUuid());
                }
            }
        }
    }
}
