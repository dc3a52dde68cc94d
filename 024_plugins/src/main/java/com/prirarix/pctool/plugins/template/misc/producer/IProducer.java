package com.prirarix.pctool.plugins.template.misc.producer;

/**
 * Contract for writing a template's files for a given version number.
 */
public interface IProducer<T> {

    /**
     * 生成模板文件
     * @param templateAddDTO
     * @param version
     */
    void producerFile(T templateAddDTO,int version) throws Exception;
}
