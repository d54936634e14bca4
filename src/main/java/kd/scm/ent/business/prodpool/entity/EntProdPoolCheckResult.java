/*
 * Immutable pass or fail outcome of the pool checks; a failure carries the localized message
 * naming a goods number, and a success has a null message.
 */
package kd.scm.ent.business.prodpool.entity;

/**
 * Outcome of a product pool conflict check.
 */
public class EntProdPoolCheckResult {
    private final boolean success;
    private final String errorMsg;

    public EntProdPoolCheckResult(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
