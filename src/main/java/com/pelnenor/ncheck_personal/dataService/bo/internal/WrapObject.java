package com.pelnenor.ncheck_personal.dataService.bo.internal;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The parameter values of a wrapped request body, in the order of the converter's parameter names.
 */
@Getter
@Setter
public class WrapObject {
    private List<Object> list;
}
