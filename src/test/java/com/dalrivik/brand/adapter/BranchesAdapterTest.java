/*
 * Checks that BranchesAdapter shows the 暂无 placeholder for a missing tel and empty texts for the
 * other missing fields, even when the row view is recycled from a fully filled branch.
 */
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
	public void branchWithoutTelOrDistanceShowsThePlaceholderAndNoUnitAlsoOnARecycledRow() {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		rows.add(new HashMap<String, String>(java.util.Map.of("branch_name", "南京西路店", "tel", "021-1",
				"address", "南京西路103号", "distance", "1.5")));
		rows.add(new HashMap<String, String>());
		BranchesAdapter adapter = new BranchesAdapter(rows, Robolectric.buildActivity(Activity.class).setup().get());
		// Row 0 is built first and handed back as convertView for row 1, so any field that is not
		// reset would still show row 0's text, such as its 1.5 distance.
		View row = adapter.getView(1, adapter.getView(0, null, null), null);
		assertEquals("暂无", ((TextView) row.findViewById(R.id.tel)).getText().toString());
		// Distance must be fully empty, not a bare unit, when the map has no distance.
		for (int id : new int[] { R.id.brand_name, R.id.address, R.id.distance }) {
			assertEquals("", ((TextView) row.findViewById(id)).getText().toString());
		}
	}
}
