/*
 * Adapts a list of ListSection objects so that each row of the outer list is a whole section.
 * `getItemViewType` packs the row position and the section's item type into one int.
 * `onCreateViewHolder` unpacks the type to pick a section holder factory. `onBindViewHolder` hands
 * each holder its section plus the total count and the position, which holders use to treat the
 * last section differently.
 */
package com.talnebex.manmamanam.content.android.widget.list;

import android.view.ViewGroup;

import com.talnebex.manmamanam.content.common.widget.ListSection;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import java.util.List;

public class MultiSectionListAdapter extends ListViewAdapter
{
    public MultiSectionListAdapter(List<ListSection> sections)
    {
        super(sections);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        ListSectionViewHolder sectionViewHolder = null;
        // Keeps only the low 4 bits, the section item type. For position 3 with type 2, the view
        // type is (3 << 4) | 2 = 50, and 50 & 15 = 2 selects the large-image holder. Only the
        // type, not the position, reaches the factory.
        int typeValue = viewType & 0b00001111;
        // Values 1 to 8 each map to one section holder; any other value leaves the holder null,
        // and null is returned.
        switch (typeValue)
        {
            case 1:
                sectionViewHolder = BannerListSectionViewHolder.create(viewGroup, typeValue);
                break;
            case 2:
                sectionViewHolder = LargeImageListSectionViewHolder.create(viewGroup, typeValue);
                break;
            case 3:
                sectionViewHolder = SmallDetailedListSectionViewHolder.create(viewGroup, typeValue);
                break;
            case 4:
                sectionViewHolder = SmallTopicListSectionViewHolder.create(viewGroup, typeValue);
                break;
            case 5:
                sectionViewHolder = SimpleListSectionViewHolder.create(viewGroup, typeValue);
                break;
            case 6:
                sectionViewHolder = GridListSectionViewHolder.create(viewGroup, typeValue);
                break;
            case 7:
                sectionViewHolder = RowTopicListSectionViewHolder.create(viewGroup, typeValue);
                break;
            case 8:
                sectionViewHolder = CoverSectionViewHolder.create(viewGroup, typeValue);
                break;
        }

        return sectionViewHolder;
    }

    @Override
    public void onBindViewHolder(ListViewHolder listViewHolder, int position)
    {
        ListSectionViewHolder sectionViewHolder = (ListSectionViewHolder) listViewHolder;
        ListSection section = getItem(position);
        // Passes the total section count so a holder can compare it with its position, as the
        // large-image holder does for its divider.
        sectionViewHolder.bind(section, getItemCount(), position);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Because the position sits above the type bits, two sections never get the same view type
        // value, even when their item types match.
        ListSection section = getItem(position);
        // item type in the lower 4 bits, position of the section
        // in the section list in the bits above
        return (position << 4) | section.Items.Type;
    }

    @Override
    public ListSection getItem(int position)
    {
        // Narrows the base adapter's item to ListSection; the list passed to the constructor holds
        // only ListSection objects.
        return (ListSection) super.getItem(position);
    }
}
