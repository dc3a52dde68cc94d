/*
 * Describes one module to update: its repository location, local feature id and whether the update
 * is forced. P2UpdateService builds one from each server reply that needs updating.
 */
package com.prirarix.pctool.p2.pojo.bo;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class P2UpdateUrl implements Serializable {


    private Boolean isForceUpdate;

    private String moduleName;

    private String moduleId;

    private String p2UpdateUrl;

    private String featureId;
}
