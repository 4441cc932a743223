/*
 * Immutable holder of a single message string and nothing else.
 */
package link.qingzhou.common.eventbus;

public class EventShowToast {
    private final String msg;

    public EventShowToast(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
