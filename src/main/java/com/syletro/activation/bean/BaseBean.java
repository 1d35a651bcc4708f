/*
 * Lombok's @Data generates the accessors, equals and hashCode; T is the payload type of each
 * request.
 */
package com.syletro.activation.bean;

import lombok.Data;

/**
 * The server's envelope of every answer: result carries the server's code (see HttpErrorType) when
 * success is false.
 */
@Data
public class BaseBean<T> {

    private boolean success;

    private String result;

    private String message;

    private T data;

}
