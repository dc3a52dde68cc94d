/*
 * Builds the template-to-feature link records to save for one template. It makes one
 * TemplateFaultFeature for each feature entry and each statistic feature entry. Each record holds
 * the template's ID, the entry's ID and a name taken from the entry. Entries are not filtered or
 * deduplicated.
 */
package com.prirarix.pctool.plugins.template.service;

import cn.hutool.core.collection.CollUtil;

import com.prirarix.pctool.crt.template.entity.FeatureEntry;
import com.prirarix.pctool.crt.template.pojo.dto.TemplateDto;
import com.prirarix.pctool.plugins.template.entity.TemplateFaultFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 特征调用
 */
@Creatable
@Singleton
public class FeatureService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureService.class);

    public List<TemplateFaultFeature> convertFeatureToSave(TemplateDto templateDto) {
        // If both entry lists are null or empty, this empty list is returned.
        List<TemplateFaultFeature> result = new ArrayList<>();
        List<FeatureEntry> featureEntries = templateDto.getFeatureEntries();
        if (CollUtil.isNotEmpty(featureEntries)) {
            // Feature entries come first, and each one's conclusion becomes the stored name.
            result = featureEntries.stream().map(featureEntry -> {
                TemplateFaultFeature templateFaultFeature = new TemplateFaultFeature();
                // getTemplateEntry() must be non-null whenever either entry list has elements,
                // because it is read once per record.
                templateFaultFeature.setTemplateId(templateDto.getTemplateEntry().getId());
                templateFaultFeature.setFeatureId(featureEntry.getId());
                templateFaultFeature.setFeaturesName(featureEntry.getConclusion());
                return templateFaultFeature;
            }).collect(Collectors.toList());
        }

        if (CollUtil.isNotEmpty(templateDto.getStatisticFeatureEntries())) {
            // Statistic entries are added after the feature entries, and each one's rule ID
            // becomes the stored name. For example, two feature entries and one statistic entry
            // give three records in that order.
            result.addAll(templateDto.getStatisticFeatureEntries().stream().map(statisticFeatureEntry -> {
                TemplateFaultFeature templateFaultFeature = new TemplateFaultFeature();
                templateFaultFeature.setTemplateId(templateDto.getTemplateEntry().getId());
                templateFaultFeature.setFeatureId(statisticFeatureEntry.getId());
                templateFaultFeature.setFeaturesName(statisticFeatureEntry.getRuleId());
                return templateFaultFeature;
            }).collect(Collectors.toList()));
        }
        return result;
    }
}
