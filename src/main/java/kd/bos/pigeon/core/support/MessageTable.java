package kd.bos.pigeon.core.support;

/**
 * Message table a message was loaded from.
 */
public enum MessageTable {

    GENERAL("general");

    private final String desc;

    MessageTable(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
