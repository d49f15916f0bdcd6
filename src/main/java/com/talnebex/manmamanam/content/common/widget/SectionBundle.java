/*
 * Ordered list of ListSections carrying a bundle title, description and cover; the constructors
 * mirror ArrayList's empty, initial-capacity and copy constructors.
 */
package com.talnebex.manmamanam.content.common.widget;

import com.talnebex.manmamanam.content.common.entity.Media;

import java.util.ArrayList;
import java.util.Collection;

public class SectionBundle extends ArrayList<ListSection>
{

    public String title;
    public String description;
    public Media cover;

    public SectionBundle(int size)
    {
        super(size);
    }
    public SectionBundle() { }
    public SectionBundle(Collection<? extends ListSection> collection)
    {
        super(collection);
    }
}
