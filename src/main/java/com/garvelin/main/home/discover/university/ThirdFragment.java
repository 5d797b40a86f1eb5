package com.garvelin.main.home.discover.university;

import com.garvelin.model.cug.University;

/**
 * "Events" page of UniversityActivity: the university's event text, shown as FirstFragment shows
 * the about text.
 */
public class ThirdFragment extends FirstFragment {

    @Override
    protected String getContent(University university) {
        return university.getEvent();
    }
}
