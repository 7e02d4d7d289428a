package com.dalrivik.brand.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dalrivik.brand.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BranchesAdapterTest {

	@Test
	public void branchWithoutTelOrDistanceShowsThePlaceholderAndNoUnit() {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		rows.add(new HashMap<String, String>());
		View row = new BranchesAdapter(rows, Robolectric.buildActivity(Activity.class).setup().get()).getView(0, null, null);
		assertEquals("暂无", ((TextView) row.findViewById(R.id.tel)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.distance)).getText().toString());
	}
}
