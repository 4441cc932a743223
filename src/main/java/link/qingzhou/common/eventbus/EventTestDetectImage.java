/*
 * Immutable message object holding one file path string.
 */
package link.qingzhou.common.eventbus;

public class EventTestDetectImage {
    private final String path;

    public EventTestDetectImage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
