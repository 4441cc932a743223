package link.qingzhou.common.web;

import android.util.Log;

import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.WebChromeClient;

/**
 * WebChromeClient存在一些影响web的默认行为的方法，重写以接管
 */
class TencentWebChromeClient extends WebChromeClient {

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		Log.d("WebActivity", "auto grant permission:"+ request.getResources()[0]);
		request.grant(request.getResources());
	}

}
