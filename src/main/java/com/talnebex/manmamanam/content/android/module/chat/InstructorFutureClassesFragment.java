package com.talnebex.manmamanam.content.android.module.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnebex.manmamanam.content.android.R;

/**
 * Shows only the static future-classes layout. No data is bound here.
 */
public class InstructorFutureClassesFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_instructor_future_classes, container, false);


        return rootView;
    }
}
