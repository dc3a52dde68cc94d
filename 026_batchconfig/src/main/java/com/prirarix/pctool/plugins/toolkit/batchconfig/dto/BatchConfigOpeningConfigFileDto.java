package com.prirarix.pctool.plugins.toolkit.batchconfig.dto;

import com.prirarix.pctool.plugins.toolkit.batchconfig.entity.BatchConfigOpeningConfigFile;

/**
 * <code>设备配置信息传输对象</code>
 */

public class BatchConfigOpeningConfigFileDto
        extends BatchConfigOpeningConfigFile {

}
