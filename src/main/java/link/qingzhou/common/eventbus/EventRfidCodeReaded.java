/*
 * Immutable event that HRARfidReaderProcessor posts with a trimmed, non-empty card code.
 */
package link.qingzhou.common.eventbus;

public class EventRfidCodeReaded {
    private final String code;

    public EventRfidCodeReaded(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
