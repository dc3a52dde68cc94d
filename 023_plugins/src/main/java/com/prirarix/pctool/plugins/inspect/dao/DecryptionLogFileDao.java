/*
 * Queries and deletes DecryptionLogFile rows scoped to a batch, using lambda queries from BaseDao.
 * A null fileSavePath marks a file as not yet converted. So, for one batch, the unconverted and
 * converted counts together cover all rows. Decryption success is tracked separately by the
 * isSuccess flag.
 */
package com.prirarix.pctool.plugins.inspect.dao;

import com.prirarix.pctool.datasource.dao.BaseDao;
import com.prirarix.pctool.plugins.inspect.entity.DecryptionLogFile;

import java.util.List;
import java.util.stream.Collectors;

import org.beetl.sql.core.engine.PageQuery;
import org.beetl.sql.core.query.LambdaQuery;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 解密日志文件Dao
 */
@Creatable
public class DecryptionLogFileDao extends BaseDao<DecryptionLogFile> {

    /**
     * 根据批次号分页查询文件列表
     *
     * @param batch    批次号
     */
    public PageQuery<DecryptionLogFile> pageListByBatch(String batch, long pageNumber, long pageSize) {
        // Returns the newest first by creation time; the page number and size go straight to the
        // query's paging.
        LambdaQuery<DecryptionLogFile> query = createLambdaQuery()
                .andEq(DecryptionLogFile::getBatch, batch)
                .desc(DecryptionLogFile::getCreatTime);
        return query.page(pageNumber, pageSize);
    }

    /**
     * 根据批次号查询文件名列表
     *
     * @param batch 批次号
     */
    public List<String> getPathListByBatch(String batch) {
        // Only the file_name column is selected, so the other entity fields stay unset; the result
        // is reduced to the names.
        List<DecryptionLogFile> fileNameList = createLambdaQuery()
                .andEq(DecryptionLogFile::getBatch, batch)
                .select("file_name");
        return fileNameList.stream().map(DecryptionLogFile::getFileName).collect(Collectors.toList());
    }

    /**
     * 根据id删除入库记录
     *
     * @param id 变量id
     */
    public void delById(Integer id) {
        // Deletes every row with this id.
        createLambdaQuery().andEq(DecryptionLogFile::getId, id).delete();
    }

    /**
     * 根据批次号删除文件数据
     *
     * @param batch 变量 batch
     */
    public void delByBatch(String batch) {
        createLambdaQuery().andEq(DecryptionLogFile::getBatch, batch).delete();
    }

    /**
     * 根据批次号获取未转换的文件
     *
     * @param batch 批次号
     * @return 返回包含文件信息的列表
     */
    public List<DecryptionLogFile> getListByBatch(String batch) {
        // Returns at most 20 unconverted rows per call, with no ordering. A row drops out once its
        // fileSavePath is set, so a later call returns further rows.
        return createLambdaQuery().andEq(DecryptionLogFile::getBatch, batch)
                .andIsNull(DecryptionLogFile::getFileSavePath)
                .limit(0, 20)
                .select();
    }

    /**
     * 根据批次号统计已转换的文件数量
     *
     * @param batch 批次号
     * @return 已转换的文件数量
     */
    public int getProgressCountByBatch(String batch) {
        long progressCount = createLambdaQuery().andEq(DecryptionLogFile::getBatch, batch)
                .andIsNotNull(DecryptionLogFile::getFileSavePath)
                .count();
        // The long count is narrowed to int.
        return (int) progressCount;
    }

    /**
     * 根据批次号查询未转换文件的大小
     *
     * @param batch 批次号
     * @return 只含文件大小的文件列表
     */
    public List<DecryptionLogFile> getFileSizeBybatch(String batch) {
        // Only file_size is selected, so the returned entities carry just the size of each
        // unconverted file.
        return createLambdaQuery()
                .andEq(DecryptionLogFile::getBatch, batch)
                .andIsNull(DecryptionLogFile::getFileSavePath)
                .select("file_size");

    }

    /**
     * 根据批次号分页查询解密失败的文件列表
     *
     * @param batch    批次号
     * @return 返回分页查询结果
     */
    public PageQuery<DecryptionLogFile> pageListByBatchAndFailure(String batch, long pageNumber, long pageSize) {
        // Returns only rows whose isSuccess is false, newest first.
        LambdaQuery<DecryptionLogFile> query = createLambdaQuery()
                .andEq(DecryptionLogFile::getBatch, batch)
                .andEq(DecryptionLogFile::getIsSuccess, false)
                .desc(DecryptionLogFile::getCreatTime);
        return query.page(pageNumber, pageSize);
    }

    /**
     * 根据批次号查询解密成功的文件数量
     *
     * @param batch 批次号
     * @return 返回解密成功的文件数量
     */
    public int getSuccessCountByBatch(String batch) {
        // Counts by the isSuccess flag, regardless of whether a save path is set.
        long successCount = createLambdaQuery().andEq(DecryptionLogFile::getBatch, batch)
                .andEq(DecryptionLogFile::getIsSuccess, true)
                .count();
        return (int) successCount;
    }

    /**
     * 根据批次号查询 文件未转换的数量
     *
     * @param batch 批次号
     * @return 未转换的文件数量
     */
    public int getUnconvertedCountByBatch(String batch) {
        // This count and getProgressCountByBatch together add up to the batch's row count.
        long unconvertedCount = createLambdaQuery().andEq(DecryptionLogFile::getBatch, batch)
                .andIsNull(DecryptionLogFile::getFileSavePath)
                .count();
        return (int) unconvertedCount;
    }

}
