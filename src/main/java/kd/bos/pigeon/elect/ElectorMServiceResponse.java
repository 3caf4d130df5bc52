/*
 * Serializable reply to an election request, carrying only whether the request was received.
 */
package kd.bos.pigeon.elect;

import java.io.Serializable;

public class ElectorMServiceResponse implements Serializable {
    /**
     * 选主请求是否已被接收
     */
    private boolean isReceive;

    public boolean isReceive() {
        return isReceive;
    }

    public void setReceive(boolean receive) {
        isReceive = receive;
    }
}
