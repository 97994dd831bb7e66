package com.pelnenor.ncheckcloud.logic.communication.bo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a paged server list. The list is mutable.
 */
@Data
@NoArgsConstructor
public class PageData<T> {
    private List<T> data = new ArrayList<>();
}
