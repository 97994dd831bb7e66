package com.pelnenor.ncheck_personal.dataService.bo.util;

/**
 * Every v4 answer: a return code and the operation's value.
 */
public class NCheckServiceObject<T> {
    public ReturnCode Code;
    public T ReturnValue;

    public ReturnCode getCode() {
        return Code;
    }

    public T getValue() {
        return ReturnValue;
    }
}
