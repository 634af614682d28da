package com.beldalia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldalia.R;
import com.beldalia.database.datamodel.SlotItem;

import java.util.ArrayList;

/**
 * The grid of start times of one date. Each cell (R.id.time) shows the start time and how many
 * places remain; a selected cell is filled orange. In "fixed" mode, after a booking, the cells are
 * greyed, show no count and cannot be chosen.
 */
public class SlotsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> slots;
    private SlotItem slotItem;
    private boolean fixed;

    /**
     * mode is "not_fixed" or "fixed".
     */
    public SlotsAdapter(Context context, ArrayList<String> slots, SlotItem slotItem, String mode) {
        this.context = context;
        this.slots = slots;
        this.slotItem = slotItem;
        this.fixed = mode.equals("fixed");
    }

    @Override
    public int getCount() {
        return slots.size();
    }

    @Override
    public Object getItem(int position) {
        return slots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !fixed;
    }

    @Override
    public boolean isEnabled(int position) {
        return !fixed;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(context, R.layout.slot_item, null);
        }
        TextView time = (TextView) view.findViewById(R.id.time);
        time.setText(fixed ? slots.get(position) : slots.get(position) + "\n" + slotItem.get(position).remaining_count + " left");

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(context.getResources().getColor(R.color.orange)));
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        time.setBackground(background);

        // ShowAppointments colours the text of the chosen cell itself; only fixed cells are greyed.
        if (fixed) {
            time.setEnabled(false);
            time.setTextColor(context.getResources().getColor(R.color.gray));
        }
        return view;
    }
}
