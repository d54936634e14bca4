// Stand-in for the host platform (kd.bos): one message of an operation result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();

    static IOperateInfo of(Object pk, String message) {
        return new IOperateInfo() {
            public String getMessage() {
                return message;
            }

            public Object getPkValue() {
                return pk;
            }
        };
    }
}
