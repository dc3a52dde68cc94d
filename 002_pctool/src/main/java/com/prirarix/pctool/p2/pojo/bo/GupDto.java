package com.prirarix.pctool.p2.pojo.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The update server's answer for one module: whether it needs an update, whether the update is
 * forced, and the p2 repository location to update from.
 */
@Data
@NoArgsConstructor
public class GupDto {

    private Boolean needToBeUpdated;

    private Boolean forceUpdate;

    private String location;

    /**
     * Builds an answer from the server's "yes"/"no" need-to-be-updated flag, not forced.
     */
    public GupDto(String needToBeUpdated) {
        this.needToBeUpdated = "yes".equalsIgnoreCase(needToBeUpdated);
        this.forceUpdate = false;
    }
}
