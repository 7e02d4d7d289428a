package com.dalrivik.brand.utils.wifi;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONObject;

/**
 * Reads the serving GSM cell.
 */
public class CellInfoManager {

	private Context context;

	public CellInfoManager(Context context) {
		this.context = context;
	}

	/** {"mcc", "mnc", "lac", "cid"} of the serving cell, or null when none is known. */
	public JSONObject cell() {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operator = tm.getNetworkOperator();
			if (operator == null || operator.length() < 4)
				return null;
			Object location = tm.getCellLocation();
			if (!(location instanceof GsmCellLocation))
				return null;
			GsmCellLocation gsm = (GsmCellLocation) location;
			if (gsm.getCid() < 0)
				return null;
			JSONObject cell = new JSONObject();
			cell.put("mcc", Integer.parseInt(operator.substring(0, 3)));
			cell.put("mnc", Integer.parseInt(operator.substring(3)));
			cell.put("lac", gsm.getLac());
			cell.put("cid", gsm.getCid());
			return cell;
		} catch (Exception e) {
			return null;
		}
	}
}
