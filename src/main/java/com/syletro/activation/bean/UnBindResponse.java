/*
 * Empty payload of an unbind answer; only whether the call succeeded matters.
 */
package com.syletro.activation.bean;

import lombok.Data;

@Data
public class UnBindResponse {
}
