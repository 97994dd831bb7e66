package com.pelnenor.ncheck_personal.dataService.bo.internal;

import com.pelnenor.ncheck_personal.dataService.bo.view.EventLogView;

import java.util.List;

import lombok.Getter;

/**
 * A page of v4 event log views.
 */
@Getter
public class EventLogViewList {
    private List<EventLogView> list;
}
