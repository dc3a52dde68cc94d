/*
 * Adds to the Product DAO one query that walks a four-level product tree.
 */
package com.prirarix.pctool.plugins.template.dao;

import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.template.entity.Product;

import java.util.List;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ProductDao extends BaseDao<Product> {

    /**
     * The innermost subquery matches productLine, and each outer level then matches CONTENT under
     * that parent id, ending at platform; #name# values come from productInfo. A missing level
     * yields an empty list, and each level must match at most one row.
     */
    public List<String> findDeepestContentId(TemplateEntry.ProductInfo productInfo) {
        return getSQLManager()
                .execute("SELECT CONTENT_id FROM product WHERE CONTENT =#productPlatform# and PARENT_ID "
                        + "=(SELECT id FROM product WHERE CONTENT =#productModel# AND PARENT_ID "
                        + "=(SELECT id FROM product WHERE CONTENT =#productSerial# AND PARENT_ID "
                        + "=(SELECT id FROM product WHERE CONTENT =#productLine#)))", String.class, productInfo);
    }

}
