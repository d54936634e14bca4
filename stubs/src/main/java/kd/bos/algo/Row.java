// Stand-in for the host platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject o;

    public Row(DynamicObject o) {
        this.o = o;
    }

    public Object get(String name) {
        return o.get(name);
    }

    public String getString(String name) {
        return o.getString(name);
    }

    public Long getLong(String name) {
        return get(name) == null ? null : o.getLong(name);
    }

    public Integer getInteger(String name) {
        return get(name) == null ? null : o.getInt(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return get(name) == null ? null : o.getBigDecimal(name);
    }

    public Date getDate(String name) {
        return o.getDate(name);
    }

    public Boolean getBoolean(String name) {
        return get(name) == null ? null : o.getBoolean(name);
    }
}
