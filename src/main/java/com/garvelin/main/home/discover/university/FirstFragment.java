package com.garvelin.main.home.discover.university;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.framework.BubblyFragment;
import com.garvelin.model.cug.University;
import com.garvelin.net.ApplicationSessionStore;
import com.garvelin.utils.Utils;

/**
 * "About" page of UniversityActivity: the university's about text from the stored University
 * JSON. The text may carry simple HTML; its links open on tap. The other three pages show another
 * field of the same object through getContent.
 */
public class FirstFragment extends BubblyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_university_info, container, false);
        TextView textView = (TextView) v.findViewById(R.id.university_info_text);

        // Read on every view creation, so a University stored after login is picked up.
        University university = ApplicationSessionStore.getCurrentUniversity();
        String content = (university == null) ? null : getContent(university);
        if (Utils.isNullOrEmpty(content)) {
            textView.setText(R.string.university_info_empty);
        } else {
            textView.setText(Html.fromHtml(content));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return v;
    }

    protected String getContent(University university) {
        return university.getAbout();
    }
}
