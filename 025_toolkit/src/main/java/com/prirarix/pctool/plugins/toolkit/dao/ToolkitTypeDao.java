/*
 * Reads toolkit type rows, either all of them in ascending sort order or the id of one row found
 * by its type code.
 */
package com.prirarix.pctool.plugins.toolkit.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.entity.ToolkitType;

import java.util.List;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ToolkitTypeDao extends BaseDao<ToolkitType> {

    public List<ToolkitType> getKitTypes() {
        return createLambdaQuery().asc(ToolkitType::getSort).select(ToolkitType.class);
    }

    /**
     * Fetches only the id column of the row whose type code matches and returns that id.
     */
    public String getIdByTypeCode(String typeCode) {
        ToolkitType toolkitType = createLambdaQuery()
                .andEq(ToolkitType::getTypeCode, typeCode).single("id");
        return toolkitType.getId();
    }
}
