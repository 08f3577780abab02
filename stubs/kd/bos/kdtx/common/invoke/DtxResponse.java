/*
 * Stand-in for the host platform's response of a distributed-transaction service.
 */
package kd.bos.kdtx.common.invoke;

public interface DtxResponse {
}
