package com.prirarix.pctool.login.entity;

import java.util.List;

import lombok.Data;

/**
 * One node of /area.json: a province, city or county with the nodes under it.
 */
@Data
public class Region {

    private String value;

    private String label;

    private List<Region> children;
}
