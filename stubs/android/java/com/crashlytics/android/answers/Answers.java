/*
 * Stand-in for Crashlytics Answers (com.crashlytics.android.answers, an analytics service that is
 * not served): records every event it is given, in order, instead of sending it.
 */
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers instance = new Answers();

    private final List<AnswersEvent> events = new ArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        record(event);
    }

    public void logSearch(SearchEvent event) {
        record(event);
    }

    public void logRating(RatingEvent event) {
        record(event);
    }

    public void logPurchase(PurchaseEvent event) {
        record(event);
    }

    public void logAddToCart(AddToCartEvent event) {
        record(event);
    }

    /**
     * A copy of the events logged so far, oldest first.
     */
    public synchronized List<AnswersEvent> getEvents() {
        return new ArrayList<>(events);
    }

    private synchronized void record(AnswersEvent event) {
        events.add(event);
    }
}
