/*
 * Stand-in for the treasury common library's status codes of a bank-bill sync answer.
 */
package kd.tmc.fbp.service.ebservice.data;

public enum EBResultStatusCode {
    SUCCESS, ERROR, ROLLBACK
}
