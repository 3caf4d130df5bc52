package kd.bos.pigeon.elect;

/**
 * 节点角色
 */
public enum ElectorRole {
    MASTER, SLAVE, CANDIDATE
}
