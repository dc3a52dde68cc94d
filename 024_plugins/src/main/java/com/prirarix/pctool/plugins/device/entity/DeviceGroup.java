/*
 * Persistent DEVICE_GROUP row describing one node of a group tree. It holds the parent link, the
 * ancestor id chain, the full name path, level, sort keys and leaf marker, plus contact details
 * and sync and delete flags. The accessors are plain field reads and writes, and nothing here
 * keeps the tree fields consistent with each other.
 */
package com.prirarix.pctool.plugins.device.entity;

import com.prirarix.pctool.datasource.entity.BaseEntity;

import java.util.Date;

import org.beetl.sql.core.annotatoin.Table;

@Table(name = "DEVICE_GROUP")
public class DeviceGroup extends BaseEntity {
	
	/**
	 * Derived from name, not from the label field. For example, setName("Core") followed by
	 * setLabel("X") still makes this return "Core".
	 */
	public String getLabel() {
		return getName();
	}
	
	private Integer isDeleted;
	private Integer isSync;
	private String name;
	/**
	 * names, parentIds and treeSorts are path strings kept next to their single-value
	 * counterparts; no code here recomputes them when name, parentId or treeSort changes.
	 */
	private String names;
	private String parentId;
	private String parentIds;
	private String remark;
	/**
	 * treeLeaf is a String while treeLevel and treeSort are numeric, so comparisons on the leaf
	 * marker are string comparisons.
	 */
	private String treeLeaf;
	private Integer treeLevel;
	private Long treeSort;
	private String treeSorts;
	private String userId;
	private Date createdDate;
	private Date versionDate;
	private Long version;
	private String groupContactPerson;
	private String groupContactPersonPhone;
	/**
	 * Only written by setLabel; getLabel reads name instead of this field.
	 */
	private String label;
	
	public void setIsDeleted(Integer isDeleted) {
		this.isDeleted = isDeleted;
	}
	public void setIsSync(Integer isSync) {
		this.isSync = isSync;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNames(String names) {
		this.names = names;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	public void setParentIds(String parentIds) {
		this.parentIds = parentIds;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public void setTreeLeaf(String treeLeaf) {
		this.treeLeaf = treeLeaf;
	}
	public void setTreeLevel(Integer treeLevel) {
		this.treeLevel = treeLevel;
	}
	public void setTreeSort(Long treeSort) {
		this.treeSort = treeSort;
	}
	public void setTreeSorts(String treeSorts) {
		this.treeSorts = treeSorts;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	public void setVersionDate(Date versionDate) {
		this.versionDate = versionDate;
	}
	public void setVersion(Long version) {
		this.version = version;
	}
	public void setGroupContactPerson(String groupContactPerson) {
		this.groupContactPerson = groupContactPerson;
	}
	public void setGroupContactPersonPhone(String groupContactPersonPhone) {
		this.groupContactPersonPhone = groupContactPersonPhone;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public Integer getIsDeleted() {
		return this.isDeleted;
	}
	public Integer getIsSync() {
		return this.isSync;
	}
	public String getName() {
		return this.name;
	}
	public String getNames() {
		return this.names;
	}
	public String getParentId() {
		return this.parentId;
	}
	public String getParentIds() {
		return this.parentIds;
	}
	public String getRemark() {
		return this.remark;
	}
	public String getTreeLeaf() {
		return this.treeLeaf;
	}
	public Integer getTreeLevel() {
		return this.treeLevel;
	}
	public Long getTreeSort() {
		return this.treeSort;
	}
	public String getTreeSorts() {
		return this.treeSorts;
	}
	public String getUserId() {
		return this.userId;
	}
	public Date getCreatedDate() {
		return this.createdDate;
	}
	public Date getVersionDate() {
		return this.versionDate;
	}
	public Long getVersion() {
		return this.version;
	}
	public String getGroupContactPerson() {
		return this.groupContactPerson;
	}
	public String getGroupContactPersonPhone() {
		return this.groupContactPersonPhone;
	}
}
