/*
 * Hands each message to the default EventBus as an EventShowToast, so whichever subscriber handles
 * that event shows it.
 */
package link.qingzhou.common.utils;

import link.qingzhou.common.eventbus.EventShowToast;

import org.greenrobot.eventbus.EventBus;

public class ToastUtils {

	public static void show(String msg) {
		EventBus.getDefault().post(new EventShowToast(msg));
	}
}
