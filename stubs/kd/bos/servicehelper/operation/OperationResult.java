/*
 * Stand-in for the host platform's operation result.
 */
package kd.bos.servicehelper.operation;

public class OperationResult {

    private final String message;

    OperationResult(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return message == null;
    }

    public String getMessage() {
        return message;
    }
}
