package com.prirarix.pctool.datasource.i18n;

import com.prirarix.pctool.nls.i18n.AbstractNlsMessage;

/**
 * 国际化
 */
public class DataSourceNLSMessage extends AbstractNlsMessage{
    /**
     * 初始化数据源成功
     */
    public static String datasource_init_success;

    /**
     * 初始化数据源失败
     */
    public static String datasource_init_failed;

    /**
     * 初始化数据源用时
     */
    public static String datasource_init_time;

    /**
     * 正在关闭数据源连接
     */
    public static String datasource_close_process;

    /**
     * 所有数据库连接已关闭!
     */
    public static String datasource_all_connections_closed;

    /**
     * 开启数据库备份
     */
    public static String datasource_backup_start;

    /**
     * 测试语句正常，测试语句执行结果:
     */
    public static String datasource_test_result_normal;

    /**
     * 备份数据库成功!文件在:{0}
     */
    public static String datasource_backup_success;

    /**
     * 备份数据库失败,{0}
     */
    public static String datasource_backup_error;

    /**
     * 批量插入失败，即将回滚
     */
    public static String datasource_batch_insert_error;

    /**
     * 实体没有找到
     */
    public static String datasource_entity_not_found;

    /**
     * 使用该方法必须jdk版本大于1.8
     */
    public static String datasource_jdk_version_error;

    /**
     *  初始化数据连接池成功,用时:{0}
     */
    public static String datasource_init_pool_time;

    /**
     *  连接数据库错误! 失败原因:\n 
     */
    public static String datasource_db_connect_error;
    
    /**
     *   数据库初始化失败，失败原因:\n
     */
    public static String datasource_init_error_message;
    
    /**
     * 数据库初始化错误
     */
    public static String datasource_error_title;


}
