package com.garvelin.main.home.discover.university;

import com.garvelin.model.cug.University;

/**
 * "Contact" page of UniversityActivity: the university's contact text, shown as FirstFragment shows
 * the about text.
 */
public class FourthFragment extends FirstFragment {

    @Override
    protected String getContent(University university) {
        return university.getContact();
    }
}
