/*
 * Checks that TencentWebChromeClient.onPermissionRequest grants the camera to a request from the
 * origin of the configured detailServer page. A request from another host is denied. Each request
 * is a small PermissionRequest that records the client's answer.
 */
package link.qingzhou.common.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.PermissionRequest;

import link.qingzhou.common.config.DeviceConfigV2;
import link.qingzhou.testing.K12StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's camera and microphone requests. */
@RunWith(RobolectricTestRunner.class)
public class TencentWebChromeClientTest {

    @Rule
    public K12StandIn k12 = new K12StandIn();

    /**
     * Records the client's answer: granted keeps the array passed to grant, and denied is set by
     * deny. Every instance asks for video capture only.
     */
    private static class Request implements PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        public Uri getOrigin() {
            return origin;
        }

        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE};
        }

        public void grant(String[] resources) {
            granted = resources;
        }

        public void deny() {
            denied = true;
        }
    }

    @Test
    public void onlyTheConfiguredPageGetsTheCamera() {
        // The configured page sits on the same scheme, host and port as the page request below,
        // under a deeper path.
        DeviceConfigV2.get().setConfig("detailServer", "https://school.example:8443/pad/index.html");
        Request page = new Request("https://school.example:8443/");
        Request other = new Request("https://other.example/");
        new TencentWebChromeClient().onPermissionRequest(page);
        new TencentWebChromeClient().onPermissionRequest(other);
        // The matching origin is granted exactly the resources it asked for.
        assertArrayEquals(page.getResources(), page.granted);
        assertTrue(other.denied);
        // The other host is denied and granted nothing.
        assertNull(other.granted);
    }
}
