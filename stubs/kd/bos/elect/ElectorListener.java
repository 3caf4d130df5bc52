/*
 * Stand-in for the platform's kd.bos.elect.ElectorListener.
 */
package kd.bos.elect;

public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
