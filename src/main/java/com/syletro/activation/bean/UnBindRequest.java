/*
 * Lombok data holder whose all-arguments constructor takes seven parameters in field order, so
 * reordering fields changes the constructor signature.
 */
package com.syletro.activation.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@AllArgsConstructor
@Data
@EqualsAndHashCode
public class UnBindRequest {

    private String sn;

    private String macAddress;

    private String privateKey;

    private Long orgId;

    private Long subOrgId;

    private Integer modelType;

    private Integer equipmentType;

}
