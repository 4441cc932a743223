/*
 * Immutable message object holding the path of a captured file.
 */
package link.qingzhou.common.eventbus;

public class EventCaptureResult {
    private final String filePath;

    public EventCaptureResult(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
