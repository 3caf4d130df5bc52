package kd.bos.pigeon.core.support;

/**
 * Status of a queue message; desc is the value stored in the status column.
 */
public enum MessageStatus {

    READY("READY"),
    RETRY("RETRY"),
    SUCCESS("SUCCESS"),
    DISCARD("DISCARD"),
    FAILED("FAILED");

    private final String desc;

    MessageStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
