/*
 * Base list adapter that holds a list of string maps and the owning Activity, and leaves row
 * drawing to subclasses. Each mutator changes the list and then calls notifyDataSetChanged so the
 * attached list view redraws. Item ids are just positions.
 */
package com.dalrivik.brand.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class CommonAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept as a reference, so changes the caller makes to it show up in the
	 * adapter without any notification.
	 */
	private ArrayList<HashMap<String,String>> dataArr;
	private Activity activity; //手机上所属的活动窗口

	public CommonAdapter(ArrayList<HashMap<String,String>> _dataArr, Activity _activity)
	{
		dataArr = _dataArr;
		activity = _activity;
	}

	/**
	 * 增加在第一个
	 * @param oMap first data
	 */
	public void unshift(HashMap<String,String> oMap)
	{
		// A null map is ignored and no change is signalled.
		if (oMap != null) {
			dataArr.add(0,oMap);
			this.notifyDataSetChanged();
		}
	}

	public Activity getActivity() 
	{
		return activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public int getCount() {
		return dataArr.size();
	}

	public void add(HashMap<String,String> oHashMap)
	{
		if (oHashMap != null) {
			dataArr.add(oHashMap);
			this.notifyDataSetChanged();
		}
	}

	public void addAll(ArrayList<HashMap<String,String>> _dataArr)
	{
		// An empty list skips the notification; a null list throws here.
		if (!_dataArr.isEmpty()) {
			dataArr.addAll(_dataArr);
			this.notifyDataSetChanged();
		}
	}
        public void replaceAll(ArrayList<HashMap<String,String>> _dataArr){

               // Swaps in the given list reference, so later add and unshift calls mutate the
               // caller's new list.
               dataArr = _dataArr;
               this.notifyDataSetChanged();
	}

	public void unshiftAll(ArrayList<HashMap<String,String>> _dataArr)
	{
		if (!_dataArr.isEmpty()) {
			dataArr.addAll(0,_dataArr);
			this.notifyDataSetChanged();
		}
	}

	public HashMap<String,String> first()
	{
		// Returns null when the list is empty, so callers must check before reading fields.
		if (dataArr == null || dataArr.isEmpty()) {
			return null;
		}else {
			return dataArr.get(0);
		}
	}

	public HashMap<String,String> last()
	{
		if (dataArr == null ||  dataArr.isEmpty()) {
			return null;
		}else {
			return dataArr.get(this.getCount() - 1);
		}
	}

	@Override
	public Object getItem(int position) {
		return dataArr.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an unshift changes the id of every existing row.
		return position;
	}

}
