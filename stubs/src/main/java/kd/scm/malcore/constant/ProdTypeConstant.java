// Stand-in for the shared library kd.scm.malcore: product type constants.
package kd.scm.malcore.constant;

public class ProdTypeConstant {
    /** Id of the normal product type; ent_prodtype records use this id for it. */
    public static final Long PRODUCT_TYPE_NORMAL_ID = 1L;
}
