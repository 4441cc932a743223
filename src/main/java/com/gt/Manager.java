/*
 * Wraps a platform system service registered under the name "gt_manager" in static helpers that
 * take a Context. Each public method reaches the service through manager(), which looks it up
 * afresh on every call, then forwards its arguments and returns the service's result. Every call
 * sits in a try that catches Throwable, so a missing service, a wrong service type or a failing
 * call turns into a fixed fallback value, or into a silent no-op for void methods, instead of an
 * exception. No state is kept between calls. Callers can use supportVersion first to decide
 * whether the service is new enough before relying on the other helpers.
 */
package com.gt;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Manager {

    /**
     * MAJOR and MINOR together set the minimum version, 1.4, that supportVersion(Context) checks.
     * Raising either one makes that check stricter for every caller of the one-argument form.
     */
    private final static int MAJOR = 1;
    private final static int MINOR = 4;

    /**
     * Nothing is cached, so each helper does its own lookup. The cast is inside the try, so a
     * ClassCastException from an object of another type becomes null. Callers never null-check the
     * result. They dereference it inside their own try, so a null here surfaces as a
     * NullPointerException that their catch turns into their fallback.
     */
    private static IGTManager manager(Context context) {
        try {
            return (IGTManager) context.getSystemService("gt_manager");
        }catch (Throwable t) {
        }
        return null;
    }

    public static boolean supportVersion(Context context) {
        return supportVersion(context, MAJOR, MINOR);
    }

    /**
     * Accepts only a "major.minor" string with exactly two integer parts, compared numerically
     * against the given minimum. Empty, malformed or unparsable versions and a missing service all
     * give false, so false can mean either too old or unavailable.
     */
    public static boolean supportVersion(Context context, int major, int minor) {
        try {
            String version = manager(context).getVersion();
            if (TextUtils.isEmpty(version)) {
                return false;
            }
            // split takes a regular expression, so the dot must be escaped. An unescaped "." would
            // match every character and leave an empty array, which the length check would then
            // reject.
            String[] sp = version.split("\\.");
            // With "1.4.2" there are three parts, and with "1" there is one. Both are rejected
            // here, even though the first would otherwise meet a 1.4 minimum.
            if (sp.length != 2) {
                return false;
            }

            // A non-numeric part such as "1.x" makes parseInt throw NumberFormatException. The
            // catch below absorbs it, so the result is false.
            int ma = Integer.parseInt(sp[0]);
            int mi = Integer.parseInt(sp[1]);
            // Worked against a 1.4 minimum: "2.0" returns here because 2 > 1, whatever the minor
            // part is. "1.5" and "1.4" pass the minor test below. "1.3" fails it, and "0.9" falls
            // through to false.
            if (ma > major) {
                return true;
            }
            if (ma >= major) {
                if (mi >= minor) {
                    return true;
                }
                return false;
            }

            return false;
        }catch (Throwable t) {
        }
        // Reached after any Throwable, including the NullPointerException that occurs when
        // manager() found no service.
        return false;
    }

    /**
     * Void wrappers like this one give the caller no sign of failure. Against a missing service
     * the call simply does nothing, so callers that need confirmation must read the value back.
     */
    public static void setShowNavBar(Context context, boolean enable) {
        try {
            manager(context).setShowNavBar(enable);
        } catch (Throwable t) {
        }
    }

    /**
     * The fallback is true, so a failed lookup reports the bar as shown, and callers can't tell
     * that apart from a real true reply. isShowStatusBar and isStatusBarDrop below use the same
     * true fallback.
     */
    public static boolean isShowNavBar(Context context) {
        try {
            return manager(context).isShowNavBar();
        } catch (Throwable t) {
        }
        return true;
    }

    public static void setShowStatusBar(Context context, boolean enable) {
        try {
            manager(context).setShowStatusBar(enable);
        } catch (Throwable t) {
        }
    }

    public static boolean isShowStatusBar(Context context) {
        try {
            return manager(context).isShowStatusBar();
        } catch (Throwable t) {
        }
        return true;
    }

    public static void setStatusBarDrop(Context context, boolean enable) {
        try {
            manager(context).setStatusBarDrop(enable);
        } catch (Throwable t) {
        }
    }

    public static boolean isStatusBarDrop(Context context) {
        try {
            return manager(context).isStatusBarDrop();
        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * Returns "" on failure. Whatever the service returns, null included, is passed through
     * unchanged, so callers may need to handle both "" and null. The other String getters below
     * follow the same pattern.
     */
    public static String getVersion(Context context) {
        try {
            return manager(context).getVersion();
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * The name is forwarded as given, with no null or empty check here. Any rejection is left to
     * the service and shows up only as "".
     */
    public static String getMac(Context context, String name) {
        try {
            return manager(context).getMac(name);
        } catch (Throwable t) {
        }
        return "";
    }

    public static String getEthMac(Context context) {
        try {
            return manager(context).getEthMac();
        } catch (Throwable t) {
        }
        return "";
    }

    public static String getWifiMac(Context context) {
        try {
            return manager(context).getWifiMac();
        } catch (Throwable t) {
        }
        return "";
    }

    public static String getDeviceSN(Context context) {
        try {
            return manager(context).getDeviceSN();
        } catch (Throwable t) {
        }
        return "";
    }

    public static String getDeviceModel(Context context) {
        try {
            return manager(context).getDeviceModel();
        } catch (Throwable t) {
        }
        return "";
    }

    public static String getFirmwareVersion(Context context) {
        try {
            return manager(context).getFirmwareVersion();
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * This overload and the no-argument one each forward to their own service method. If one
     * fails, the other is not tried.
     */
    public static void reboot(Context context, String reason) {
        try {
            manager(context).reboot(reason);
        } catch (Throwable t) {
        }
    }

    public static void reboot(Context context) {
        try {
            manager(context).reboot();
        } catch (Throwable t) {
        }
    }

    /**
     * All three flags are forwarded exactly as given. This wrapper doesn't wait or confirm
     * anything itself, and any failure is swallowed.
     */
    public static void shutdown(Context context, boolean confirm, String reason, boolean wait) {
        try {
            manager(context).shutdown(confirm, reason, wait);
        } catch (Throwable t) {
        }
    }

    public static void shutdown(Context context) {
        try {
            manager(context).shutdown();
        } catch (Throwable t) {
        }
    }

    /**
     * index and led reach the service without range checks, so validating them is up to the
     * service.
     */
    public static void setLedBrightness(Context context, int index, int led) {
        try {
            manager(context).setLedBrightness(index, led);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns 0 on failure, which matches what a real reading of 0 would look like.
     */
    public static int getLedBrightness(Context context, int index) {
        try {
            return manager(context).getLedBrightness(index);
        } catch (Throwable t) {
        }
        return 0;
    }

    public static int getCameraForceOrientation(Context context) {
        try {
            return manager(context).getCameraForceOrientation();
        } catch (Throwable t) {
        }
        return 0;
    }

    public static void setCameraForceOrientation(Context context, int orientation) {
        try {
            manager(context).setCameraForceOrientation(orientation);
        } catch (Throwable t) {
        }
    }

    /**
     * Both setSystemTime overloads forward to the matching service overload. The Calendar is not
     * checked for null here.
     */
    public static void setSystemTime(Context context, Calendar calendar) {
        try {
            manager(context).setSystemTime(calendar);
        } catch (Throwable t) {
        }
    }

    public static void setSystemTime(Context context, long time) {
        try {
            manager(context).setSystemTime(time);
        } catch (Throwable t) {
        }
    }

    public static void setSettingPasswd(Context context, String pw) {
        try {
            manager(context).setSettingPasswd(pw);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns "" on failure, so an empty setting and a failed call look the same to the caller.
     */
    public static String getSettingPasswd(Context context) {
        try {
            return manager(context).getSettingPasswd();
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * Falls back to true when the service can't be reached, the same value a real true reply would
     * give.
     */
    public static boolean isSettingsPasswdAllowed(Context context) {
        try {
            return manager(context).isSettingsPasswdAllowed();
        } catch (Throwable t) {
        }
        return true;
    }

    public static void setSettingsPasswdAllowed(Context context, boolean allow) {
        try {
            manager(context).setSettingsPasswdAllowed(allow);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns false on failure, so an unreachable service reads as the component not being in the
     * disabled set.
     */
    public static boolean isDisableStartActivity(Context context, ComponentName cn) {
        try {
            return manager(context).isDisableStartActivity(cn);
        } catch (Throwable t) {
        }
        return false;
    }

    public static void addDisableStartActivity(Context context, ComponentName cn) {
        try {
            manager(context).addDisableStartActivity(cn);
        } catch (Throwable t) {
        }
    }

    public static void removeDisableStartActivity(Context context, ComponentName cn) {
        try {
            manager(context).removeDisableStartActivity(cn);
        } catch (Throwable t) {
        }
    }

    /**
     * All six arguments are forwarded unchanged with no validation here, including a null or empty
     * shields list.
     */
    public static void setForceTopActivity(Context context, ComponentName cn, List<String> shields, int priority,
                                           String password, int what) {
        try {
            manager(context).setForceTopActivity(cn, shields, priority, password, what);
        } catch (Throwable t) {
        }
    }

    public static void openForceTopActivity(Context context, boolean open) {
        try {
            manager(context).openForceTopActivity(open);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns null on failure, so callers must null-check before using the bitmap. The displayId
     * overload below behaves the same way.
     */
    public static Bitmap capScreen(Context context) {
        try {
            return manager(context).capScreen();
        } catch (Throwable t) {
        }
        return null;
    }

    public static Bitmap capScreen(Context context, int displayId) {
        try {
            return manager(context).capScreen(displayId);
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * On failure this returns a fresh empty ArrayList rather than null, so the failure path can be
     * iterated directly. A null returned by the service itself would still pass through.
     */
    public static List<String> getLauncher3HideApps(Context context) {
        try {
            return manager(context).getLauncher3HideApps();
        } catch (Throwable t) {
        }
        return new ArrayList<>();
    }

    public static void setLauncher3HideApps(Context context, List<String> pkgs) {
        try {
            manager(context).setLauncher3HideApps(pkgs);
        } catch (Throwable t) {
        }
    }

    public static void setDefaultLauncher(Context context, ComponentName cn) {
        try {
            manager(context).setDefaultLauncher(cn);
        } catch (Throwable t) {
        }
    }

    /**
     * false covers both a service that reports failure and a call that threw, so the cause is not
     * visible to the caller.
     */
    public static boolean installPackage(Context context, String apk, boolean show) {
        try {
            return manager(context).installPackage(apk, show);
        } catch (Throwable t) {
        }
        return false;
    }

    public static boolean uninstallPackage(Context context, String pkg) {
        try {
            return manager(context).uninstallPackage(pkg);
        } catch (Throwable t) {
        }
        return false;
    }

    public static boolean clearPackageData(Context context, String pkg) {
        try {
            return manager(context).clearPackageData(pkg);
        } catch (Throwable t) {
        }
        return false;
    }

    public static boolean clearPackageCache(Context context, String pkg) {
        try {
            return manager(context).clearPackageCache(pkg);
        } catch (Throwable t) {
        }
        return false;
    }

    public static boolean endCall(Context context) {
        try {
            return manager(context).endCall();
        } catch (Throwable t) {
        }
        return false;
    }

    public static void answerRingingCall(Context context) {
        try {
            manager(context).answerRingingCall();
        } catch (Throwable t) {
        }
    }

    public static boolean isHeadphonePutDownEndCall(Context context) {
        try {
            return manager(context).isHeadphonePutDownEndCall();
        } catch (Throwable t) {
        }
        return false;
    }

    public static void setHeadphonePutDownEndCall(Context context, boolean end) {
        try {
            manager(context).setHeadphonePutDownEndCall(end);
        } catch (Throwable t) {
        }
    }

    /**
     * The fallback is true, unlike the false fallbacks of the neighbouring call getters. The catch
     * names its variable e but behaves like the other wrappers.
     */
    public static boolean isHeadphonePutDown(Context context) {
        try {
            return manager(context).isHeadphonePutDown();
        } catch (Throwable e) {
        }
        return true;
    }

    public static boolean isDisableAllComingCall(Context context) {
        try {
            return manager(context).isDisableAllComingCall();
        } catch (Throwable t) {
        }
        return false;
    }

    public static void setDisableAllComingCall(Context context, boolean disable) {
        try {
            manager(context).setDisableAllComingCall(disable);
        } catch (Throwable t) {
        }
    }

    public static void setCallButtonsShow(Context context, boolean show) {
        try {
            manager(context).setCallButtonsShow(show);
        } catch (Throwable t) {
        }
    }

    public static boolean isCallButtonsShow(Context context) {
        try {
            return manager(context).isCallButtonsShow();
        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * Returns 0 on failure. getHideCallNumberLen below does the same, so a failed pair of reads
     * gives start 0 and length 0.
     */
    public static int getHideCallNumberStart(Context context) {
        try {
            return manager(context).getHideCallNumberStart();
        } catch (Throwable t) {
        }
        return 0;
    }

    public static int getHideCallNumberLen(Context context) {
        try {
            return manager(context).getHideCallNumberLen();
        } catch (Throwable t) {
        }
        return 0;
    }

    /**
     * The int overload forwards a start and length pair, while the boolean overload below forwards
     * only an on or off flag. Each reaches its own service method.
     */
    public static void setHideCallNumber(Context context, int s, int l) {
        try {
            manager(context).setHideCallNumber(s, l);
        } catch (Throwable t) {
        }
    }

    public static void setHideCallNumber(Context context, boolean hide) {
        try {
            manager(context).setHideCallNumber(hide);
        } catch (Throwable t) {
        }
    }

    public static boolean isHideCallNumber(Context context) {
        try {
            return manager(context).isHideCallNumber();
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * type and size are forwarded as given. false means either the service declined or the call
     * failed.
     */
    public static boolean startLogger(Context context, int type, int size) {
        try {
            return manager(context).startLogger(type, size);
        } catch (Throwable t) {
        }
        return false;
    }

    public static void stopLogger(Context context) {
        try {
            manager(context).stopLogger();
        } catch (Throwable t) {
        }
    }

    public static boolean isLogger(Context context) {
        try {
            return manager(context).isLogger();
        } catch (Throwable t) {
        }
        return false;
    }

    public static void setScheduleOncePowerOff(Context context, Calendar calendar) {
        try {
            manager(context).setScheduleOncePowerOff(calendar);
        } catch (Throwable t) {
        }
    }

    /**
     * The Calendar getters return null on failure. If the service also uses null for "nothing
     * scheduled", callers cannot tell the two apart.
     */
    public static Calendar getNextScheduleOncePowerOff(Context context) {
        try {
            return manager(context).getNextScheduleOncePowerOff();
        } catch (Throwable t) {
        }
        return null;
    }

    public static void setScheduleOncePowerOn(Context context, Calendar calendar) {
        try {
            manager(context).setScheduleOncePowerOn(calendar);
        } catch (Throwable t) {
        }
    }

    public static Calendar getNextScheduleOncePowerOn(Context context) {
        try {
            return manager(context).getNextScheduleOncePowerOn();
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Both Calendars go to the service in a single call, so there is no partial state here if one
     * of them is rejected.
     */
    public static void setScheduleOncePower(Context context, Calendar awake, Calendar sleep) {
        try {
            manager(context).setScheduleOncePower(awake, sleep);
        } catch (Throwable t) {
        }
    }

    public static void setScheduleOnceReboot(Context context, Calendar calendar) {
        try {
            manager(context).setScheduleOnceReboot(calendar);
        } catch (Throwable t) {
        }
    }

    public static Calendar getNextScheduleOnceReboot(Context context) {
        try {
            return manager(context).getNextScheduleOnceReboot();
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * hour, minute and week are passed through unchecked. This holds for every schedule setter
     * below, and invalid values are left to the service.
     */
    public static void setSchedulePowerOff(Context context, int hour, int minute, int week) {
        try {
            manager(context).setSchedulePowerOff(hour, minute, week);
        } catch (Throwable t) {
        }
    }

    public static Calendar getNextSchedulePowerOff(Context context) {
        try {
            return manager(context).getNextSchedulePowerOff();
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Returns 0 on failure. The other day-mask getters below share this fallback, and it matches a
     * service reply of 0.
     */
    public static int getSchedulePowerOffDayMask(Context context) {
        try {
            return manager(context).getSchedulePowerOffDayMask();
        } catch (Throwable t) {
        }
        return 0;
    }

    public static void setSchedulePowerOn(Context context, int hour, int minute, int week) {
        try {
            manager(context).setSchedulePowerOn(hour, minute, week);
        } catch (Throwable t) {
        }
    }

    public static Calendar getNextSchedulePowerOn(Context context) {
        try {
            return manager(context).getNextSchedulePowerOn();
        } catch (Throwable t) {
        }
        return null;
    }

    public static int getSchedulePowerOnDayMask(Context context) {
        try {
            return manager(context).getSchedulePowerOnDayMask();
        } catch (Throwable t) {
        }
        return 0;
    }

    /**
     * The on and off times and dayMask are sent together in one call rather than through
     * setSchedulePowerOn and setSchedulePowerOff separately.
     */
    public static void setSchedulePower(Context context, int powerOnHour, int powerOnMinute, int powerOffHour,
                                        int powerOffMinute, int dayMask) {
        try {
            manager(context).setSchedulePower(powerOnHour, powerOnMinute, powerOffHour, powerOffMinute, dayMask);
        } catch (Throwable t) {
        }
    }

    public static void setScheduleReboot(Context context, int hour, int minute, int week) {
        try {
            manager(context).setScheduleReboot(hour, minute, week);
        } catch (Throwable t) {
        }
    }

    public static Calendar getNextScheduleReboot(Context context) {
        try {
            return manager(context).getNextScheduleReboot();
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Like the other day-mask getters, this returns 0 when the service is missing or the call
     * throws.
     */
    public static int getScheduleRebootDayMask(Context context) {
        try {
            return manager(context).getScheduleRebootDayMask();
        } catch (Throwable t) {
        }
        return 0;
    }
}
