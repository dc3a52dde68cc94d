/*
 * Produces time-based ids made of the date, a hyphen, then the time to the millisecond.
 * Synchronizing and sleeping 5 ms keeps calls in this JVM from sharing a millisecond unless the
 * clock moves back.
 */
package com.prirarix.pctool.common.util.id;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 主键生成
 *
 */
public class IdGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdGenerator.class);

    public synchronized static String getId1() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            LOGGER.error("获取id失败：", e);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
        return format.format(new Date());
    }

}
