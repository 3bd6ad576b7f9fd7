/*
 * Lists DeviceItem rows with single selection. Tapping a row selects it, and tapping it again
 * clears the selection. The selection state decides whether the optional OK button is enabled and
 * what getCurrentDevice returns. Selection is stored as a list position, so every tap calls
 * notifyDataSetChanged and getView restyles each row into one of three looks: selected, metered,
 * or unmetered.
 */
package com.torvetia.odm.metersdkapplication.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvetia.meter.adapters.DeviceItem;
import com.torvetia.odm.R;
import com.torvetia.odm.meter.UIFeatures;

import java.util.List;

import nielsen.metersdk.fdl.FDL;

public class DeviceListAdapter extends ArrayAdapter<DeviceItem> {
    private static final String TAG = "NMS:DeviceListAdapter";

    private final Activity mActivity;
    private final Button mOkButton;
    private final String SET_TAG = "setTag: ";
    /**
     * -1 means nothing is selected. Because this is an index, it stays on the same position even
     * if the underlying list changes.
     */
    private int mSelectedPosition = -1;
    private DeviceItem mCheckedDevice = null;

    public DeviceListAdapter(final Activity activity,
                             final Button okButton,
                             final int layoutResourceId,
                             final List<DeviceItem> objects) {
        super(activity, layoutResourceId, objects);
        mActivity = activity;
        mOkButton = okButton;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a row
        // is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.device_list_item, parent, false);

            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        FDL.d(TAG, SET_TAG + position);
        // Runs on every rebind of row 0, including the rebinds after each tap, so focus returns to
        // the first row's name each time.
        if (position == 0) {
            UIFeatures.getInstance().getInstance(getContext()).requestFocus(holder.deviceName);
        }
        DeviceItem item = getItem(position);
        holder.deviceName.setText(item.name);

        // The selected look overrides the metered look. A metered row and a selected row share the
        // same icon but differ in background and text colour.
        if (position == mSelectedPosition) {
            holder.deviceItemLayout.setBackgroundResource(R.drawable.box_paint_blue);
            holder.deviceIconLayout.setBackgroundResource(R.drawable.box_paint_white_blue);
            holder.deviceIcon.setImageResource(R.drawable.device_selected_icon);
            holder.deviceName.setTextColor(mActivity.getResources().getColor(R.color.white));
        } else {
            if (item.metered) {
                holder.deviceItemLayout.setBackgroundResource(R.drawable.device_item_box_paint);
                holder.deviceIconLayout.setBackgroundResource(R.drawable.box_paint_dark);
                holder.deviceIcon.setImageResource(R.drawable.device_selected_icon);
                holder.deviceName.setTextColor(mActivity.getResources().getColor(R.color.nielsen_navy_black));
            } else {
                holder.deviceItemLayout.setBackgroundResource(R.drawable.device_item_box_border);
                holder.deviceIconLayout.setBackgroundResource(R.drawable.device_icon_box_border);
                holder.deviceIcon.setImageResource(R.drawable.device_icon);
                holder.deviceName.setTextColor(mActivity.getResources().getColor(R.color.nielsen_navy_black));
            }
        }

        // The listener is rebuilt on every bind, so a recycled view always toggles the position it
        // currently shows, not the one it was first inflated for.
        holder.deviceItemLayout.setOnClickListener(onItemTextClickListener(holder, position));

        return view;
    }

    private View.OnClickListener onItemTextClickListener(final ViewHolder holder,
                                                         final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trace: with nothing selected, tapping row 2 sets 2 and enables OK. Tapping row 2
                // again resets to -1 and disables OK. Tapping row 3 while 2 is selected moves
                // straight to 3.
                if (position == mSelectedPosition) {
                    mSelectedPosition = -1;
                    mCheckedDevice = null;

                    if (mOkButton != null) {
                        mOkButton.setEnabled(false);
                    }
                }
                else {
                    mSelectedPosition = position;
                    mCheckedDevice = getItem(position);

                    if (mOkButton != null) {
                        mOkButton.setEnabled(true);
                    }
                }

                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns null when no row is selected.
     */
    public DeviceItem getCurrentDevice() {
        return mCheckedDevice;
    }

    private static class ViewHolder {
        private final LinearLayout deviceItemLayout;
        private final FrameLayout deviceIconLayout;
        private final ImageView deviceIcon;
        private final TextView deviceName;

        public ViewHolder(View view) {
            deviceItemLayout = view.findViewById((R.id.deviceItemLayout));
            deviceIconLayout = view.findViewById((R.id.deviceIconLayout));
            deviceIcon = (ImageView) view.findViewById(R.id.deviceIcon);
            deviceName = (TextView) view.findViewById(R.id.textView);
        }
    }
}
