/*
 * Stand-in for the treasury common library's operation helper: runs the platform operation and
 * throws KDBizException with its message when it fails.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    /** The targets are ids, or the objects themselves for a save. */
    public static void execOperate(String operationKey, String entity, Object[] targets, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, targets, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    /** The caller's flag makes no difference to this stand-in. */
    public static void execOperate(String operationKey, String entity, Object[] targets, OperateOption option, boolean flag) {
        execOperate(operationKey, entity, targets, option);
    }

    /** The stand-in's operations keep no transaction of their own anyway. */
    public static void execOperateNoTransaction(String operationKey, String entity, Object[] targets, OperateOption option) {
        execOperate(operationKey, entity, targets, option);
    }
}
