/*
 * Lombok data holder built only through its one constructor, which takes checkCode, sn and
 * regCoreType in that order.
 */
package com.syletro.activation.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@Data
@AllArgsConstructor
@EqualsAndHashCode
public class GenQRPara {

    private String checkCode;

    private String sn;

    private int regCoreType;

}
