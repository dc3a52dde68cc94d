package com.prirarix.pctool.knowl.service;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 电子资料模块的服务类
 *
 */
@Creatable
public class KnowlService {

}
