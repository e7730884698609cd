/*
 * Lists check-in names as radio buttons in a ListView and keeps at most one checked by remembering
 * its position. Each getView reuses a recycled row through its tag holder and shows the name. The
 * button is checked only when its position is the remembered one. Checking any button stores its
 * position and redraws the whole list, so the other rows clear.
 */
package com.pelmebex.badgermap.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.pelmebex.badgermap.R;

import java.util.ArrayList;
import java.util.List;

public class CreateNewCheckinsAdapter extends BaseAdapter {
    /**
     * Replaced by the list given to the constructor; rows read that list directly.
     */
    List<String> checkins = new ArrayList<>();
    Context context;
    LayoutInflater lf;
    /**
     * Set by every getView call and meaningful only inside that call.
     */
    Holder holder;
    /**
     * The position of the one checked check-in, or -1.
     */
    int checkedPosition = -1;

    public CreateNewCheckinsAdapter(Context context, List<String> checkins) {
        this.context = context;
        this.checkins = checkins;
        lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return checkins.size();
    }

    @Override
    public Object getItem(int position) {
        return checkins.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = lf.inflate(R.layout.row_create_new_checkins, parent, false);
            holder = new Holder();

            holder.radioButton = convertView.findViewById(R.id.radioBtn);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Log.wtf("@string", "String: " + checkins.get(position));
        holder.radioButton.setText(checkins.get(position));

        // The listener left from the row's previous binding is taken off before the row shows
        // its own check state, then replaced. Each change triggers a full list redraw.
        holder.radioButton.setOnCheckedChangeListener(null);
        holder.radioButton.setChecked(position == checkedPosition);
        holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Stored before the redraw so every row re-reads it. Unchecking only redraws
                    // and leaves checkedPosition as it was.
                    checkedPosition = position;
                    buttonView.setChecked(true);
                    notifyDataSetChanged();
                } else {
                    buttonView.setChecked(false);
                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    private class Holder {
        RadioButton radioButton;
    }

}
