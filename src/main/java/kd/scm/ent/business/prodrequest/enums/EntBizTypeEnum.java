package kd.scm.ent.business.prodrequest.enums;

/**
 * Business type of a listing request: upload (list) or download (take down).
 */
public enum EntBizTypeEnum {
    UPLOAD("1"), DOWNLOAD("2");

    private final String val;

    EntBizTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
