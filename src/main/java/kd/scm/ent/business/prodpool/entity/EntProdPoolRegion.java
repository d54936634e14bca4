package kd.scm.ent.business.prodpool.entity;

/**
 * A supply region (administrative division) of a product pool.
 */
public class EntProdPoolRegion {
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
