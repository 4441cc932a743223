/*
 * Tracks each user's return state in a map keyed by user id and turns it into counts. reportState
 * and reportBack change only ids already in the map, and getReport walks the map to build the
 * totals. syncWithServer reads the device id and, while it is 0, reschedules itself five seconds
 * later on a single scheduled thread through freshRunnable.
 */
package com.evvavo.detector;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import link.qingzhou.common.config.ConfigUtil;
import link.qingzhou.common.dto.FaceUserInfo;
import link.qingzhou.common.dto.UserStateDo;

public class BackStateArray {
    private static final int freshDuration = 1;
    private static BackStateArray instance;
    private static final String TAG = "BackStateArray";
    /**
     * Holds one state object per user id; isInit and getReport read only what is in this map.
     */
    Map<Integer, UserStateDo> status = new HashMap<>();
    /**
     * One background thread, so retries queued by processFail run one after another.
     */
    ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static BackStateArray getInstance() {
        if (instance == null) {
            instance = new BackStateArray();
        }
        return instance;
    }

    /**
     * True once at least one user state is present; initData empties the map, so this is false
     * right after it.
     */
    public boolean isInit() {
        return status.size() > 0;
    }

    public void initData(List<FaceUserInfo> list) {
        status.clear();
    }

    /**
     * The task processFail schedules: it calls syncWithServer again on the service thread, so a
     * zero device id keeps a retry loop going every five seconds.
     */
    private Runnable freshRunnable = new Runnable() {
        @Override
        public void run() {
            syncWithServer();
        }
    };

    /**
     * Reschedules syncWithServer five seconds later on service.
     */
    private void processFail() {// 重试
        int after = 5;
        Log.d(TAG, "processFail, again after: " + after);
        service.schedule(freshRunnable, after, TimeUnit.SECONDS);
    }

    /**
     * An id with no entry is only logged and the map is left as it is, so entries are never
     * created here.
     */
    public void reportState(int userId, boolean state) {
        if (status.containsKey(userId)) {
            status.get(userId).setStudentReturnState(state);
        } else {
            Log.d(TAG, "err msg: not valid userid: " + userId);
        }
    }

    public void reportBack(int id) {
        reportState(id, true);
    }

    public void syncWithServer() {
        int deviceid = ConfigUtil.getDeviceId();
        if (deviceid == 0) {
            processFail();
            return;
        }
    }

    /**
     * Returns {total, returned, absent}; for example, three entries where one has returned, one
     * has not with leave state "LEAVE_NO", and one has not with any other leave state give {3, 1,
     * 1}.
     */
    public int[] getReport() {
        int absent = 0;
        int back = 0;
        Set<Map.Entry<Integer, UserStateDo>> set = status.entrySet();
        for (Map.Entry<Integer, UserStateDo> item : set) {
            UserStateDo userStateDo = item.getValue();
            if (userStateDo.getStudentReturnState()) {
                back++;
            } else {
                String leaveState = userStateDo.getLeaveState();
                // Calling equals on the literal means a null leave state counts as absent.
                if (!"LEAVE_NO".equals(leaveState)) {
                    absent++;
                }
            }
        }

        return new int[]{set.size(), back, absent};
    }

}
