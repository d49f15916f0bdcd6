/*
 * Stand-in for the Crashlytics Answers event base (com.crashlytics.android.answers, an analytics
 * service that is not served): an event's attributes, set by chained put calls that return the
 * event itself.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public T putCustomAttribute(String key, String value) {
        return put(key, value);
    }

    public T putCustomAttribute(String key, Number value) {
        return put(key, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @SuppressWarnings("unchecked")
    protected T put(String key, Object value) {
        attributes.put(key, value);
        return (T) this;
    }
}
