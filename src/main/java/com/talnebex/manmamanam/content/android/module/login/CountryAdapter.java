/*
 * Backs the country picker list: the adapter hands Country entries to the stock ArrayAdapter,
 * which shows each row through Country.toString.
 */
package com.talnebex.manmamanam.content.android.module.login;

import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import java.util.List;

public class CountryAdapter extends ArrayAdapter<CountryAdapter.Country> {
    public CountryAdapter(FragmentActivity activity, int resource, int textViewResourceId, List<Country> countries) {
        super(activity, resource, textViewResourceId, countries);
    }

    public static class Country {
        public String name;
        public String shortName;
        public String code;

        public Country(String name, String shortName, String code) {
            this.name = name;
            this.code = code;
            this.shortName = shortName;
        }

        /**
         * Row text is the name followed by the dialling code, e.g. name "Iran" with code "98"
         * gives "Iran(+98)".
         */
        public String toString() {
            return name + "(+" + code + ")";
        }
    }
}
