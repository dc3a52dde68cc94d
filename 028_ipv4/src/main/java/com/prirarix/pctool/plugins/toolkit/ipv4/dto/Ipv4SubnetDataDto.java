/*
 * Holds the results of one subnet calculation as display strings. Lombok generates accessors; the
 * no-argument constructor is private and the full constructor is package-level, so other packages
 * create instances through the builder.
 */
package com.prirarix.pctool.plugins.toolkit.ipv4.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class Ipv4SubnetDataDto {

    private String mask;// 掩码

    private String inverseMask;// 反掩码

    private String maskBit;// 掩码位数

    private String netAddress;// 网络地址

    private String broadcastAddress;// 广播地址

    private String firstAbleAddress;// 第一可用地址

    private String lastAbleAddress;// 最后可用地址

    private String maxAddressNum;//最大地址量

    private String ableAddressNum;//可用地址量

}
