/*
 * Lets the user pick a country from a searchable list and reports the chosen name to a delegate
 * before going back. The host must call setCountries before the view is created and setDelegate
 * before an item is clicked. Every change to the search box rebuilds the list's adapter from the
 * full country list, so the list on screen is always derived from countries and never edited in
 * place.
 */
package com.talnebex.manmamanam.content.android.module.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.talnebex.manmamanam.content.android.R;

import java.util.ArrayList;
import java.util.List;

public class CountrySelectFragment extends Fragment
{
    CountrySelectActivityDelegate delegate;
    private ListView lstCountries;
    private EditText searchTxt;
    private ArrayList<CountryAdapter.Country> countries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_country_select, container, false);
        lstCountries = (ListView) rootView.findViewById(R.id.lstCountries);
        // Wraps the list passed to setCountries, which must already be set when the view is
        // created.
        final CountryAdapter adapter = new CountryAdapter(this.getActivity(),android.R.layout.simple_list_item_1,android.R.id.text1,countries);
        lstCountries.setAdapter(adapter);
        lstCountries.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Reads from the list's current adapter rather than from countries, because
                // filtering swaps in a new adapter whose positions differ from the full list.
                CountryAdapter.Country country = (CountryAdapter.Country)lstCountries.getAdapter().getItem(position);
                // Only the name goes to the delegate; the short name and code are not passed on.
                delegate.didSelectCountry(country.name);
                getActivity().onBackPressed();
            }
        });

        searchTxt = (EditText) rootView.findViewById(R.id.txtCountrySelectSearch);
        searchTxt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                List<CountryAdapter.Country> filteredCountries = new ArrayList<CountryAdapter.Country>();

                // Prefix matches first, then the remaining substring matches
                for (CountryAdapter.Country srcCountry : countries)
                {
                    // Matching is case-insensitive, and an empty search text is a prefix of every
                    // name, so clearing the box restores the full list in its original order.
                    if (srcCountry.name.toLowerCase().startsWith(s.toString().toLowerCase()))
                    {
                        filteredCountries.add(srcCountry);
                    }
                }

                for (CountryAdapter.Country srcCountry : countries)
                {
                    // The contains check keeps a name already taken by the prefix pass from
                    // appearing twice; e.g. "an" puts "Angola" first and "Iran" after it.
                    if (!filteredCountries.contains(srcCountry) && srcCountry.name.toLowerCase().contains(s.toString().toLowerCase()))
                    {
                        filteredCountries.add(srcCountry);
                    }
                }

                // A fresh adapter over the filtered list replaces the old one on each keystroke.
                lstCountries.setAdapter(new CountryAdapter(getActivity(),android.R.layout.simple_list_item_1,android.R.id.text1,filteredCountries));
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // searchTxt is assigned in onCreateView, which runs before onResume, so focus lands on the
        // search box whenever the fragment resumes.
        searchTxt.requestFocus();
    }

    public void setDelegate(CountrySelectActivityDelegate delegate)
    {
        this.delegate = delegate;
    }

    public interface CountrySelectActivityDelegate
    {
        public void didSelectCountry(String name);
    }

    public void setCountries(ArrayList<CountryAdapter.Country> countries)
    {
        this.countries = countries;
    }
}
