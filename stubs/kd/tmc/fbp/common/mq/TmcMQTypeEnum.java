/*
 * Stand-in for the treasury common library's message types: the one that this code sends.
 */
package kd.tmc.fbp.common.mq;

public enum TmcMQTypeEnum {
    ASYNC_DEL_TRANSDETAIL
}
