package com.pelnenor.ncheck_personal.dataService.bo;

import lombok.Setter;

/**
 * The user a v4 verification is claimed for.
 */
@Setter
public class User {
    private String loginName;
}
