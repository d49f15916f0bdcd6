/*
 * Adapts a list of pay gates for a spinner, showing each gate's Name beside an icon that
 * MediaController loads from its Icon value. The adapter keeps a reference to the caller's list
 * rather than a copy, and reads it on every count, item and view request.
 */
package com.talnebex.manmamanam.content.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.MediaController;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.entity.PayGateGroup;

import java.util.List;

public class CustomBankSpinnerAdapter extends BaseAdapter
{
    Context context;
    List<PayGateGroup.PayGate> bankInfoList;
    LayoutInflater inflater;
    private MediaController mediaController = MediaController.getInstance();

    public CustomBankSpinnerAdapter(Context applicationContext, List<PayGateGroup.PayGate> bankInfoList)
    {
        this.context = applicationContext;
        this.bankInfoList = bankInfoList;
        this.inflater = LayoutInflater.from(applicationContext);
    }

    @Override
    public int getCount()
    {
        return bankInfoList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return bankInfoList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup)
    {
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.spinner_item_with_icon, viewGroup, false);
        ImageView icon = (ImageView) rowView.findViewById(R.id.iconView);
        TextView nameView = (TextView) rowView.findViewById(R.id.textView);

        nameView.setText(bankInfoList.get(position).Name);
        mediaController.loadImage(icon, bankInfoList.get(position).Icon);
        return rowView;
    }
}
