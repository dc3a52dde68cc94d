/*
 * Singleton service that returns the version records from the injected VersionDao unchanged. It
 * adds no filtering or caching, so every call reaches the DAO.
 */
package com.prirarix.pctool.p2.service;

import com.prirarix.pctool.framework.annotation.CreatableSingleton;
import com.prirarix.pctool.p2.dao.VersionDao;
import com.prirarix.pctool.p2.entity.Version;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CreatableSingleton
public class VersionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VersionService.class);

    @Inject
    private VersionDao versionDao;

    public List<Version> getVersions() {
        return versionDao.getVersions();
    }

}
