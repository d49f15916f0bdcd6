/*
 * Stand-in for the Crashlytics Answers search event (com.crashlytics.android.answers, an analytics
 * service that is not served).
 */
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {

    public SearchEvent putQuery(String query) {
        return put("query", query);
    }
}
