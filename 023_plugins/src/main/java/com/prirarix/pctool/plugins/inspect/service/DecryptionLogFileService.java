/*
 * Wraps the decryption-log-file DAO so callers can store, page, count, update and delete
 * DECRYPTION_LOG_FILE rows keyed by a batch string, and adds two pieces of logic of its own.
 * getEstimatedTime turns a batch's total file size into a millisecond estimate. getSuccessList and
 * updateLogxFileBatch form a sync loop: fetch up to 20 successful rows not yet synced, then flag
 * those ids as synced so the next fetch moves on. Every other method passes its arguments straight
 * to the DAO.
 */
package com.prirarix.pctool.plugins.inspect.service;

import com.prirarix.pctool.plugins.inspect.dao.DecryptionLogFileDao;
import com.prirarix.pctool.plugins.inspect.domain.SyncDecryptionLogxRecord;
import com.prirarix.pctool.plugins.inspect.entity.DecryptionLogFile;

import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.beetl.sql.core.engine.PageQuery;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@Creatable
public class DecryptionLogFileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DecryptionLogFileService.class);

    @Inject
    private DecryptionLogFileDao decryptionLogFileDao;

    public void saveBatch(List<DecryptionLogFile> listFiles) {
        decryptionLogFileDao.insertBatch(listFiles);
    }

    public PageQuery<DecryptionLogFile> selectPageListByBatch(String batch, long pageNumber, long pageSize) {
        return decryptionLogFileDao.pageListByBatch(batch, pageNumber, pageSize);
    }

    public List<String> selectPathListByBatch(String batch) {
        return decryptionLogFileDao.getPathListByBatch(batch);
    }

    public void delbyId(Integer id) {
        decryptionLogFileDao.delById(id);
    }

    public void delLogxFileByBatch(String batch) {
        decryptionLogFileDao.delByBatch(batch);
    }

    public List<DecryptionLogFile> getListByBatch(String batch) {
        return decryptionLogFileDao.getListByBatch(batch);
    }

    public void updateLogxFile(DecryptionLogFile logFile) {
        decryptionLogFileDao.updateById(logFile);
    }

    public int getProgressCountByBatch(String batch) {
        return decryptionLogFileDao.getProgressCountByBatch(batch);
    }

    /**
     * Sums getFileSize over the batch's rows, converts bytes to whole KB, then charges 500 ms per
     * complete 5 KB block. Division happens before multiplication, so remainders are dropped.
     * Example: 12,800 bytes gives 12 KB, 12 / 5 = 2 blocks, and 2 * 500 = 1000 ms. An empty batch,
     * or one under 5 KB, gives 0.
     */
    public Long getEstimatedTime(String batch) {
        LongSummaryStatistics statistics = decryptionLogFileDao.getFileSizeBybatch(batch).stream()
                .collect(Collectors.summarizingLong(DecryptionLogFile::getFileSize));
        long fileSizeSum = statistics.getSum();
        long totalKB = fileSizeSum / 1024;
        long result = totalKB / 5 * 500; // roughly 500 ms per 5 KB
        return result;
    }

    public PageQuery<DecryptionLogFile> selectPageListByBatchAndFailure(String batch, long pageNumber, long pageSize) {
        return decryptionLogFileDao.pageListByBatchAndFailure(batch, pageNumber, pageSize);
    }

    public int getSuccessCountByBatch(String batch) {
        return decryptionLogFileDao.getSuccessCountByBatch(batch);
    }

    public int getUnconvertedCountByBatch(String batch) {
        return decryptionLogFileDao.getUnconvertedCountByBatch(batch);
    }

    /**
     * The column aliases map onto SyncDecryptionLogxRecord's properties. The IS_SYNC_CLOUD=FALSE
     * filter is what lets repeated calls advance, once updateLogxFileBatch has flagged the ids
     * returned here.
     */
    public List<SyncDecryptionLogxRecord> getSuccessList() {
        String sql = "SELECT ID AS LOCALID, FILE_NAME, CONSUMING_TIME, CREAT_BY AS DECRYPTIONUSERID , CREAT_BY_NAME AS DECRYPTIONUSERNAME, CREAT_TIME AS DECRYPTIONTIME FROM "
                + " DECRYPTION_LOG_FILE " + " WHERE IS_SUCCESS=TRUE AND IS_SYNC_CLOUD=FALSE LIMIT 20 ";
        return decryptionLogFileDao.getSQLManager().execute(sql, SyncDecryptionLogxRecord.class, null);
    }

    /**
     * updateSelective writes the template's non-null properties, here isSyncCloud, to every row
     * whose id is in ids.
     */
    public void updateLogxFileBatch(List<String> ids) {
        DecryptionLogFile decryptionLogFile = new DecryptionLogFile();
        decryptionLogFile.setIsSyncCloud(true);
        decryptionLogFileDao.createLambdaQuery().andIn(DecryptionLogFile::getId, ids).updateSelective(decryptionLogFile);
    }

    public void saveLogFile(DecryptionLogFile logFile) {
        decryptionLogFileDao.insert(logFile);
    }
}
