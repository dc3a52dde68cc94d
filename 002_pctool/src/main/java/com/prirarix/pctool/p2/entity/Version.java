package com.prirarix.pctool.p2.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import org.beetl.sql.core.annotatoin.Table;

/**
 * Mapped to table db_version; field names are matched to columns by the SQL layer, so renaming a
 * field changes the mapping.
 */
@Table(name = "db_version")
public class Version extends BaseEntity {
    
    /**
     * 模块id
     */
    private String moduleId;
    
    /**
     * 版本号
     */
    private String versionId;
    
    /**
     * 是否可见 标识是否可见
     */
    private Boolean isVisible;
    
    /**
     * featureId
     */
    private String featureId;

    /**
     * @param moduleId
     *            the moduleId to set
     */
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * @param versionId
     *            the versionId to set
     */
    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    /**
     * @param isVisible
     *            the isVisible to set
     */
    public void setIsVisible(Boolean isVisible) {
        this.isVisible = isVisible;
    }
    
    /**
     * @param featureId
     *            the featureId to set
     */
    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    /**
     * @return the moduleId
     */
    public String getModuleId() {
        return moduleId;
    }

    /**
     * @return the versionId
     */
    public String getVersionId() {
        return versionId;
    }

    /**
     * @return the isVisible
     */
    public Boolean getIsVisible() {
        return isVisible;
    }
    
    /**
     * @return the featureId
     */
    public String getFeatureId() {
        return featureId;
    }

}
