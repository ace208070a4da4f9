/*
 * Backs a ListView of Device entries held in an in-memory list. Each device is added at most once,
 * and each row shows the device's name plus an optional icon bitmap.
 */
package com.ralrolio.dp16f.view;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolio.dp16f.R;
import com.ralrolio.dp16f.module.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    /**
     * Rows follow insertion order; getItem and getView index this list directly by position.
     */
    List<Device> mDeviceList = new ArrayList<Device>();

    public DeviceListAdapter() { }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        Log.d("test", "getitem " + mDeviceList.get(position));
        return mDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addDevice(Device device) {
        // Duplicates are found with List.contains, that is Device.equals, so re-adding an equal
        // device changes nothing and triggers no redraw.
        if (!mDeviceList.contains(device)) {
            mDeviceList.add(device);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        // Does not call notifyDataSetChanged, so an attached list keeps its old rows until the
        // next change notification.
        mDeviceList.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Device device = (Device) this.getItem(position);

        // A new row is inflated on every call; convertView is not reused.
        View listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, null);
        TextView device_name = listItemView.findViewById(R.id.device_name);
        device_name.setText(device.getName());

        ImageView device_icon = listItemView.findViewById(R.id.device_icon);
        // Without an icon, the ImageView keeps whatever image the layout gives it.
        if (device.getIcon() != null) {
            device_icon.setImageBitmap(device.getIcon());
        }

        return listItemView;
    }
}
