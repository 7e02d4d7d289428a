/*
 * Draws one message row per map: the "business" entry is a JSON string holding the avatar URL and
 * brand name, "text" holds the status line, and "end_date" drives the time-left label. A new row
 * is inflated on every call, so convertView is never reused. One image loader is created on first
 * use and shared across all rows until stopThread stops it. Rows whose time-left text marks them
 * as expired are drawn in gray with normal weight; all other rows use black and red with bold
 * type.
 */
package com.dalrivik.brand.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.brand.R;
import com.dalrivik.brand.utils.AzkHelper;
import com.dalrivik.brand.utils.DatetimeHelper;
import com.dalrivik.brand.widget.ScrollingTextView;
import com.fedorvlasov.lazylist.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/************************************************
 * 这是我的消息列表 适配器
 * 目的：给列表加入数据
 ************************************************/
public class MessageAdapter extends CommonAdapter
{
	/**
	 * Created lazily in getView, so it stays null until the first row with an avatar is drawn.
	 */
	private ImageLoader imageLoader; //来自lazylist库的图片加载器

	public MessageAdapter(ArrayList<HashMap<String, String>> _dataArr, Activity _activity)
	{
		super(_dataArr, _activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.i("info", "getView " + position + " " + convertView);

		// Unchecked cast; every item in the list is expected to be a string map.
		HashMap<String, String> hashMap = (HashMap<String, String>) getItem(position);

		// 实例化单项消息布局
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

		// Inflated fresh for each position, so a row costs one inflation and four lookups every
		// time it is drawn.
		View view = layoutInflater.inflate(R.layout.message_item, null);

		// 记录消息中的对象
		ImageView avatar = (ImageView) view.findViewById(R.id.business_avatar);
		ScrollingTextView brandName = (ScrollingTextView) view.findViewById(R.id.brand_name);
		TextView statusText = (TextView) view.findViewById(R.id.status_text);
		TextView createdAt = (TextView) view.findViewById(R.id.created_at);

		// check 和 获取 数据
		try
		{
			String business = hashMap.get("business");
			AzkHelper.showLog("business:" + business);
			// getString throws a JSONException if "avatar" or "brand_name" is missing, which skips
			// the rest of the setup and returns the row only partly filled.
			JSONObject aJSONObject = new JSONObject(business);

			String imageURLString = aJSONObject.getString("avatar");
			String brandNameString = aJSONObject.getString("brand_name");
			String endDateString = hashMap.get("end_date");
			if (imageURLString != null && avatar != null)
			{

				if (imageLoader == null)
				{
					imageLoader = new ImageLoader(getActivity());
				}

				// The URL is stored as the image view's tag before the load request is made.
				avatar.setTag(imageURLString);
				imageLoader.DisplayImage(imageURLString, getActivity(), avatar);
			}

			if (brandNameString != null)
			{
				brandName.setText(brandNameString);
			}
			if (statusText != null)
			{ // 把消息的text数据，设置为widget中的text
				statusText.setText(hashMap.get("text"));
			}

			// 设置剩余多少时间显示上
			if (createdAt != null && endDateString != null)
			{
				AzkHelper.showLog("endDate:" + endDateString);
				// 转换为关于过期时间的显示
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				//如果已过期 则用灰色字体
				try
				{
					String endDate = DatetimeHelper.leftDate(simpleDateFormat.parse(endDateString));
					createdAt.setText(endDate);
					AzkHelper.showLog("endDate:" + endDate);
					Resources resouces = getActivity().getResources();
					int gray = resouces.getColor(R.color.gray);
					int black = resouces.getColor(R.color.black);
					int red = resouces.getColor(R.color.red);
					// The expired check tests for the "已过期" marker inside the text returned by
					// DatetimeHelper.leftDate.
					if (endDate.contains("已过期"))
					{
						//创建时间为灰色
						createdAt.setTextColor(gray);
						brandName.setTextColor(gray);
						statusText.setTextColor(gray);
						brandName.setTypeface(null,Typeface.NORMAL);
						statusText.setTypeface(null,Typeface.NORMAL);
					}else{
						createdAt.setTextColor(black);
						brandName.setTextColor(black);
						statusText.setTextColor(red);
						//加粗
						brandName.setTypeface(null,Typeface.BOLD);
						statusText.setTypeface(null,Typeface.BOLD);
					}



				} catch (Exception e)
				{
					AzkHelper.showErrorLog(e);
				}
			}
		}catch (JSONException e)
		{
			AzkHelper.showErrorLog(e);
		}

		// 返回带内容的view
		return view;
	}

	//停止图片加载线程
	public void stopThread()
	{
		// Does nothing if no avatar was ever loaded, because the loader is never created in that
		// case.
		if (imageLoader != null)
		{
			imageLoader.stopThread();
		}
	}

}
