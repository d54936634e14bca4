// Stand-in for the shared library kd.scm.malcore: mall status of goods and pools.
package kd.scm.malcore.enums;

public enum MallStatusEnum {
    /** waiting to be listed */
    UNSOLD("A"),
    /** listed */
    SOLD("B"),
    /** taken down */
    SOLDOUT("C");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
