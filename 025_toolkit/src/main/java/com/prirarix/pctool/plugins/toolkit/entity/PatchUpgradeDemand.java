package com.prirarix.pctool.plugins.toolkit.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.beetl.sql.core.annotatoin.Table;

/**
 * Row of PATCH_UPGRADE_DEMAND (only its DAO refers to it).
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Table(name = "PATCH_UPGRADE_DEMAND")
public class PatchUpgradeDemand extends BaseEntity {
}
