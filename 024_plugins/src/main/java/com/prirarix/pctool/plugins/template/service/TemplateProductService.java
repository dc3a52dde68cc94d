/*
 * Turns the product entries listed on a template into TemplateProduct objects, one per entry in
 * the same order. Each copies the product line, series, model and platform, plus the template ID.
 * For custom templates it also asks ProductDao for matching content IDs and keeps the first one.
 * The Eclipse e4 container injects ProductDao and supplies the service as a singleton.
 */
package com.prirarix.pctool.plugins.template.service;

import com.prirarix.pctool.crt.template.entity.TemplateEntry;
import com.prirarix.pctool.crt.template.entity.enums.TemplateTypeEnum;
import com.prirarix.pctool.plugins.template.dao.ProductDao;
import com.prirarix.pctool.plugins.template.entity.TemplateProduct;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Creatable
@Singleton
public class TemplateProductService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateProductService.class);


    @Inject
    private ProductDao productDao;

    /**
     * templateEntry.getProductInfo() must not be null. An empty list gives an empty result.
     */
    public List<TemplateProduct> getProductInfo(TemplateEntry templateEntry) {
        List<TemplateEntry.ProductInfo> productInfoList = templateEntry.getProductInfo();
        return productInfoList.stream().map(productInfo -> {
            TemplateProduct.TemplateProductBuilder builder = TemplateProduct
                    .builder()
                    .productLine(productInfo.getProductLine())
                    .productSeries(productInfo.getProductSerial())
                    .productModel(productInfo.getProductModel())
                    .productPlatform(productInfo.getProductPlatform())
                    .templateId(templateEntry.getId());
            // Types are compared by their values, so only a template whose type value equals
            // CUSTOM's triggers the lookup. getType() must be non-null. Other types get no
            // contentId.
            if (TemplateTypeEnum.CUSTOM.getValue().equals(templateEntry.getType().getValue())) {
                // The DAO is queried once per product, and only the first ID returned is kept. If
                // the lookup returns null or an empty list, contentId is left unset on the built
                // product.
                List<String> contentIdList = productDao.findDeepestContentId(productInfo);
                if (!CollectionUtils.isEmpty(contentIdList)) {
                    builder.contentId(contentIdList.get(0));
                }
            }
            return builder.build();
        }).collect(Collectors.toList());
    }

}
