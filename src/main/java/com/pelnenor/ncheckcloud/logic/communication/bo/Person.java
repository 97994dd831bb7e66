package com.pelnenor.ncheckcloud.logic.communication.bo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A person known to the server; systemId is the server's id.
 */
@Data
@NoArgsConstructor
public class Person {
    private long systemId;
    private String firstName;
    private String lastName;
    private String email;
    private String employeeCode;
    private byte[] thumbnail;
}
