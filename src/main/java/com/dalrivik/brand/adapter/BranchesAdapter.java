/*
 * Draws one list row per branch record from the shared map list, reading branch_name, tel, address
 * and distance from each map. Recycled rows are reused through a holder stored in the row's tag,
 * so each layout is inflated and searched only once. Every field is written on every call so that
 * a reused row never shows an earlier record's text.
 */
package com.dalrivik.brand.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.brand.R;
import com.dalrivik.brand.utils.AzkHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BranchesAdapter extends CommonAdapter {
	
	/**
	 * Caches the four child views found in a branch row, so a reused row skips the findViewById
	 * lookups.
	 */
	private final class ViewHolder {
        public TextView brandName;
        public TextView tel;
        public TextView address;
        public TextView distance;
    }

	public BranchesAdapter(ArrayList<HashMap<String, String>> data, Activity activity) 
	{
		super(data, activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("info", "getView "+position + " "+convertView);
		@SuppressWarnings("unchecked")
		HashMap<String, String> item = (HashMap<String, String>)getItem(position);
		String brandName = item.get("branch_name");
		String tel = item.get("tel");
		String address = item.get("address");
		String distance = item.get("distance");
		
		ViewHolder viewHolder = null;
		// A null convertView means there is no recycled row, so a new one is inflated and its
		// holder is attached as the tag; otherwise the tag is read back, which assumes the
		// recycled view came from this adapter's own layout.
		if ( convertView == null) {	
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			convertView = layoutInflater.inflate(R.layout.branches_item, null);
			
			//构造viewHolder
			viewHolder = new ViewHolder();
			viewHolder.brandName = (TextView) convertView.findViewById(R.id.brand_name);
			viewHolder.tel = (TextView) convertView.findViewById(R.id.tel);
			viewHolder.address = (TextView) convertView.findViewById(R.id.address);
			viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
			
			//将viewHorder放入convertView中
			convertView.setTag(viewHolder);
		} else {
			//repeat use convertView
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		try {
			if (!TextUtils.isEmpty(brandName)) {
				viewHolder.brandName.setText(brandName);
			} else {
				// The empty case clears the text because a reused row would otherwise still show
				// the previous branch's name.
				viewHolder.brandName.setText("");
			}
			
			if (!TextUtils.isEmpty(tel)) {
				viewHolder.tel.setText(tel);
			}else {
				// A missing phone number shows a placeholder word instead of blank text.
				viewHolder.tel.setText("暂无");
			}
			
			if (!TextUtils.isEmpty(address)) {
				viewHolder.address.setText(address);
			} else {
				viewHolder.address.setText("");
			}
			
			if (!TextUtils.isEmpty(distance)) {
				// The raw value gets a kilometre suffix, so a distance of "3.2" is shown as
				// "3.2公里".
				viewHolder.distance.setText(distance+"公里");
			} else {
				viewHolder.distance.setText("");
			}
		
		} catch (Exception e) {
			AzkHelper.showErrorLog(e);
		}

		return convertView;
	}

}
