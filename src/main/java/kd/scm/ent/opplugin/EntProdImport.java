/*
 * This per-row import hook runs before each goods row is saved. It resolves the category number to
 * the long number of a level-3 goods class and computes the price from the tax-inclusive price and
 * the tax rate. It also defaults the origin to 1 when blank. The returned flag is true only when
 * the category resolves, and a row with no tax-inclusive price is refused at once.
 */
package kd.scm.ent.opplugin;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.cal.CalculateUtils;

/**
 * 商品信息导入插件
 *
 */
public class EntProdImport implements IImportPlugin {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
        List<ImportLogger.ImportLog> importlogs) {
        // The flag becomes true only after a level-3 category is found. A row with no category
        // returns false without a log entry.
        boolean flag = false;
        if (null != data.get("category")) {
            String catNumber = String.valueOf(((Map<String, Object>)data.get("category")).get("number"));
            String longNumber = getCatLongnumber(catNumber);
            if (StringUtils.isNotBlank(longNumber)) {
                data.put("catlongnumber", longNumber);
                flag = true;
            } else {
                // A category number that does not match a level-3 class is logged and leaves the
                // flag false.
                importlogs.add(new ImportLogger.ImportLog("商品分类应为三级分类"));
            }
        }
        // 计算不含税价
        Object taxprice = data.get("taxprice");
        // taxprice is required: a row without it is refused with its log.
        if (StringUtils.isBlank(taxprice)) {
            importlogs.add(new ImportLogger.ImportLog("含税单价不能为空"));
            return false;
        }
        // A non-numeric taxprice makes new BigDecimal throw NumberFormatException.
        BigDecimal bigtaxprice = new BigDecimal(String.valueOf(taxprice));
        // shopprice holds the tax-inclusive price exactly as imported.
        data.put("shopprice", bigtaxprice);
        DynamicObject taxrateDyo = null;
        Map<String, String> taxrateNumber = (Map<String, String>)data.get("taxrateid");
        if (taxrateNumber != null) {
            taxrateDyo = QueryServiceHelper.queryOne("bd_taxrate", "taxrate",
                new QFilter[] {new QFilter("number", "=", taxrateNumber.get("number"))});
        } else {
            // A missing tax rate is only logged and does not stop the row. The price then falls
            // back to the tax-inclusive price.
            importlogs.add(new ImportLogger.ImportLog("请填写税率编码"));
        }
        // 普通不含税的话，税率传入 对应的税率
        if (null != taxrateDyo) {
            BigDecimal bigtaxrate = taxrateDyo.getBigDecimal("taxrate");
            // The price without tax is computed at scale 2 from the tax-inclusive price and the
            // tax rate.
            BigDecimal calPrice = CalculateUtils.calPrice(bigtaxprice, bigtaxrate, 2);
            data.put("price", calPrice);
            data.put("taxrate", bigtaxrate);
        } else {
            // When there is no tax rate, or the rate number is not found, price equals the
            // tax-inclusive price and no taxrate is written.
            data.put("price", bigtaxprice);
        }
        // 原产国为空时，设置默认值
        Object origin = data.get("origin");
        if (StringUtils.isBlank(origin)) {
            data.put("origin", "1");
        }
        // A row with a valid category but no tax rate still returns true.
        return flag;
    }

    /**
     * This method returns the long number of the level-3 class with the given number, or an empty
     * string when none is found.
     */
    public String getCatLongnumber(String catNumber) {
        QFilter numberFilter = new QFilter("number", "=", catNumber);
        QFilter levelFilter = new QFilter("level", "=", 3);
        DynamicObject dyn =
            QueryServiceHelper.queryOne("mdr_goodsclass", "longnumber", new QFilter[] {numberFilter, levelFilter});
        return dyn != null ? dyn.getString("longnumber") : "";
    }
}
