package com.garvelin.main.home.discover.university;

import com.garvelin.model.cug.University;

/**
 * "Dashboard" page of UniversityActivity: the university's management text, shown as FirstFragment shows
 * the about text.
 */
public class SecondFragment extends FirstFragment {

    @Override
    protected String getContent(University university) {
        return university.getManagement();
    }
}
