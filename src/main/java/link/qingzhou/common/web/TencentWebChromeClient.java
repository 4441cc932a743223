/*
 * Grants a page's permission request, for every resource it asks for, only when the request's
 * origin equals WebActivity.pageOrigin(); it denies all other requests.
 */
package link.qingzhou.common.web;

import android.net.Uri;
import android.util.Log;

import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.WebChromeClient;

/**
 * WebChromeClient存在一些影响web的默认行为的方法，重写以接管
 */
class TencentWebChromeClient extends WebChromeClient {

	/** 只给配置的页面（detailServer）的 origin 授权，其他页面的请求一律拒绝 */
	@Override
	public void onPermissionRequest(PermissionRequest request) {
		Uri origin = request.getOrigin();
		// The null check comes first, so originOf is never called with a missing origin.
		if (origin != null && WebActivity.pageOrigin().equals(WebActivity.originOf(origin))) {
			Log.d("WebActivity", "grant permission:"+ request.getResources()[0]);
			request.grant(request.getResources());
		} else {
			Log.w("WebActivity", "deny permission for origin: " + origin);
			request.deny();
		}
	}

}
