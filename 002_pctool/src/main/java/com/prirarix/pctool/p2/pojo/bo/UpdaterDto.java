/*
 * Carries one module's product id, module id and installed version, serialised to JSON as the body
 * of the update check request.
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
public class UpdaterDto implements Serializable {


    private String productId;

    private String moduleId;

    private String clientVersion;

}
