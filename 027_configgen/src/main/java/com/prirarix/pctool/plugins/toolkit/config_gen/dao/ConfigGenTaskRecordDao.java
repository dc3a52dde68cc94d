/*
 * Data access for task execution records. It supports soft deletion, marking a record as uploaded,
 * and paged listing of records by upload state. Each listed record is joined with its task's name,
 * type, customer and creation date.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.toolkit.config_gen.entity.ConfigGenTaskRecord;
import com.prirarix.pctool.plugins.toolkit.config_gen.pojo.dto.ConfigGenTaskRecordUploadDto;

import javax.inject.Singleton;

import org.beetl.sql.core.SQLReady;
import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class ConfigGenTaskRecordDao extends BaseDao<ConfigGenTaskRecord> {

    /**
     * 根据记录id删除记录
     * @param recordId
     */
    public void deleteById(String recordId) {
        // Soft delete: the row is kept with is_delete set to true.
        String sql = "update PUBLIC.CONFIG_GEN_TASK_RECORD set is_delete = true where ID = ?";
        this.getSQLManager().executeUpdate(new SQLReady(sql, recordId));
    }

    /**
     * 修改isUpload是否上传
     * @param recordId
     */
    public void updateIsUpload(String recordId){
        // This only ever sets the flag to true; nothing here resets it.
        String sql = "update PUBLIC.CONFIG_GEN_TASK_RECORD set is_upload = true where ID = ?";
        this.getSQLManager().executeUpdate(new SQLReady(sql, recordId));
    }

    /**
     * 根据 isUpload 分页查询对应的记录
     * @param isUpload
     * @return
     */
    public PageQuery<ConfigGenTaskRecordUploadDto> queryByIsUpload(Boolean isUpload, long pageNo, long pageSize) {
        // The column list inside BeetlSQL's #page() is used for the data query, and the count
        // query replaces it. The aliases must match ConfigGenTaskRecordUploadDto property names.
        // LEFT JOIN keeps records whose task row is absent, with the task columns set to null.
        // isUpload is concatenated as the text true or false.
        String sql = "SELECT #page('" +
                "CGTR.ID as recordId, " +
                "CGTR.TASK_ID as taskId, "+
                "CGTR.DEVICE_IP AS deviceIp, " +
                "CGTR.DEVICE_SN AS deviceSn, " +
                "CGTR.DEVICE_NAME AS deviceName, " +
                "CGTR.DEVICE_POSITION AS devicePosition, "+
                "CGTR.USER_ID AS userId , " +
                "CGTR.USER_NAME AS userName, "+
                "CGTR.USER_TYPE AS userType, "+
                "CGTR.FILE_NAME AS configFileName, "+
                "cgt.TASK_NAME AS taskName, " +
                "cgt.TASK_TYPE AS taskType, " +
                "cgt.CUSTOMER_NAME AS customerName, " +
                "cgt.CUSTOMER_ID AS customerId, " +
                "cgt.CREATE_DATE AS taskCreateDate" + "')#"+

                " FROM CONFIG_GEN_TASK_RECORD cgtr " +
                " LEFT JOIN CONFIG_GEN_TASK cgt ON CGT.id = CGTR.TASK_ID " +
                " WHERE CGTR.IS_UPLOAD = " + isUpload;
        // For example, pageNo 2 with pageSize 20 asks BeetlSQL for the second block of 20 matching
        // records together with the total count.
        PageQuery<ConfigGenTaskRecordUploadDto> pageQuery = new PageQuery<>(pageNo,pageSize);
        return this.getSQLManager().executePageQuery(sql, ConfigGenTaskRecordUploadDto.class, pageQuery);
    }

}
