/*
 * Tallies the outcome counts of a device search and formats them as a four-line summary message.
 */
package com.prirarix.pctool.basic.service.connection.event;

import java.text.MessageFormat;

public class AllSearchFinishedEvent {

    public  int count = 0; //设备总数
    public  int existCount = 0;//已存在设备数
    public  int addCount = 0; //已添加设备数
    public  int notConnectCount = 0; //无法连接设备数
    public  int notLoginCount = 0; //可连接但无法登录设备数

    /**
     * Resets every counter to zero, matching the field initializers, so each new event starts from
     * an empty tally.
     */
    public AllSearchFinishedEvent() {
        this.count = 0;
        this.existCount = 0;
        this.addCount = 0;
        this.notConnectCount = 0;
        this.notLoginCount = 0;

    }

    /**
     * The total in count is left out of the message. With addCount 3 and existCount 1, the first
     * two lines read 3 and 1. MessageFormat may add locale grouping, so 1234 can appear as 1,234.
     */
    public String getSearchResult() {
        String resultMsg = MessageFormat.format("已添加设备数 ："+"{0}\n"+"已存在设备数："+"{1}\n"
                                                +"无法连接设备数："+"{2}\n"+"可连接但无法登录设备数："+"{3}",
                addCount,
                existCount,
                notConnectCount,
                notLoginCount
                );

        return resultMsg;
    }

}
