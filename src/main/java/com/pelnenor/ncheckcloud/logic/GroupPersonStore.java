package com.pelnenor.ncheckcloud.logic;

import com.pelnenor.ncheckcloud.logic.communication.bo.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * The roster of the group device, used for multiface matching.
 */
public class GroupPersonStore {
    private static final List<Person> persons = new ArrayList<>();

    /** Replaces the roster with the given persons (null leaves it empty). */
    public static synchronized void loadData(List<Person> data) {
        persons.clear();
        if (data != null) {
            persons.addAll(data);
        }
    }

    public static synchronized List<Person> getPersons() {
        return new ArrayList<>(persons);
    }
}
