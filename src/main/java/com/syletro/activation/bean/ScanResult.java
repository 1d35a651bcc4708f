/*
 * Answer to a scan poll, which the library reads by its statusCode alone.
 */
package com.syletro.activation.bean;

import lombok.Data;

/**
 * statusCode 1: scanned and confirmed, 2: the code is no longer valid, anything else: still waiting.
 */
@Data
public class ScanResult {

    private int statusCode;

}
