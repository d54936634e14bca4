/*
 * Value key of goods id and protocol id, with 0 for no protocol, that matches listing request
 * items to stored pools in hash maps and sets.
 */
package kd.scm.ent.business.prodpool.entity;

/**
 * Identifies a product pool by product and protocol (0 when there is none).
 */
public class EntProdPoolUniqueKey {
    private final long productId;
    private final long protocolId;

    public EntProdPoolUniqueKey(long productId, long protocolId) {
        this.productId = productId;
        this.protocolId = protocolId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntProdPoolUniqueKey)) {
            return false;
        }
        EntProdPoolUniqueKey other = (EntProdPoolUniqueKey) o;
        return productId == other.productId && protocolId == other.protocolId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: for example, the key (5, 0) hashes to 5 * 31 + 0 = 155.
        return Long.hashCode(productId) * 31 + Long.hashCode(protocolId);
    }
}
