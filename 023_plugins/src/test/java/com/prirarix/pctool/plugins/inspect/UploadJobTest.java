package com.prirarix.pctool.plugins.inspect;

import static org.junit.jupiter.api.Assertions.*;
import com.prirarix.pctool.framework.util.net.NetUtils;
import com.prirarix.pctool.plugins.device.dao.CustomerDao;
import com.prirarix.pctool.plugins.device.entity.Customer;
import com.prirarix.pctool.plugins.inspect.dao.TaskResultDao;
import com.prirarix.pctool.plugins.inspect.entity.TaskResult;
import com.prirarix.pctool.plugins.inspect.service.ReportService;
import com.prirarix.pctool.plugins.inspect.task.BaseLogUploadTask;
import org.junit.jupiter.api.Test;

/** An inspected device's log posted to the cloud as SingleLogUploadTask does, then marked uploaded. */
class UploadJobTest {

    @Test
    void uploadsTheLogOfAnInspectedDevice() throws Exception {
        String packageId = OfflineInspectJobTest.inspectedPackage();
        TaskResultDao taskResultDao = InspectTestEnv.make(TaskResultDao.class);
        TaskResult result = ReportService.getTaskResults(packageId).get(0);
        Customer customer = new Customer();
        customer.setName("Acme");
        customer.setContactPerson("Li");
        InspectTestEnv.make(CustomerDao.class).insert(customer);
        result.setCustomerId(customer.getId());
        taskResultDao.updateById(result);

        InspectTestEnv.ONLINE.set(true);
        assertTrue(InspectTestEnv.await(10, NetUtils::getNetStatus));
        var upload = new BaseLogUploadTask<Boolean>() {
            @Override
            public Boolean call() {
                return upload(taskResultDao.getById(result.getId()));
            }
        };
        assertTrue(upload.call());

        String posted = InspectTestEnv.CLOUD.stream().filter(r -> r.startsWith("/anno/api/ins/log/upload ")).findFirst().orElse("");
        // the multipart body: the zipped log and the inspection data of the device
        assertTrue(posted.contains("name=\"logFile\"") && posted.contains("\"deviceSerialNumber\":\"G1ABC123\"")
                && posted.contains("\"customerContactPerson\":\"Li\""), posted);
        assertEquals(1, taskResultDao.getById(result.getId()).getUploadState());
        InspectTestEnv.ONLINE.set(false);
    }
}
