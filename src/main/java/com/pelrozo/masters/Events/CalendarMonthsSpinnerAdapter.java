/*
 * Spinner adapter for month labels that draws every row, in both the closed spinner and its
 * dropdown, through one layout. The row whose label equals selectedDate gets a larger text size.
 * The owner changes that label through updateSelectedDate and must then refresh the adapter for
 * the rows to redraw.
 */
package com.pelrozo.masters.Events;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelrozo.masters.R;

import java.util.ArrayList;

public class CalendarMonthsSpinnerAdapter extends ArrayAdapter<String>
{
    /**
     * Compared by equals against each row's item to pick the larger size.
     */
    private String selectedDate;

    public CalendarMonthsSpinnerAdapter(Context context, ArrayList<String> objects, String selectedDate)
    {
        super(context, R.layout.layout_custom_calendar_item, objects);
        this.selectedDate = selectedDate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return initView(position, convertView, parent);
    }

    /**
     * Reuses convertView when given; whenever the item and context are present, the text size is
     * set in both branches, so a recycled row does not keep its previous item's size.
     */
    private View initView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_calendar_item, parent, false);
        }
        TextView txtTitle = convertView.findViewById(R.id.spin_title);
        String date = getItem(position);
        if (date != null && parent.getContext() != null)
        {
            txtTitle.setText(date);
            if (date.equals(selectedDate))
            {
                // getDimension returns pixels, hence COMPLEX_UNIT_PX rather than sp.
                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimension(R.dimen.dimen_18sp));
            } else
            {
                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getContext().getResources().getDimension(R.dimen.dimen_14sp));
            }
        }
        return convertView;
    }

    /**
     * Only stores the label; rows are redrawn only when notifyDataSetChanged is called.
     */
    public void updateSelectedDate(String date)
    {
        selectedDate = date;
    }
}
