/*
 * Builds a plain alert dialog whose message joins two string resources, one on point data and one
 * on map tiles, with the open-source license text that Google Play services returns for this
 * context.
 */
package com.selvadex.goosm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class AboutDialogFragment extends DialogFragment {
	
	public AboutDialogFragment() {
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context mContext = this.getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		StringBuilder strBuilder = new StringBuilder(); 
		strBuilder.append(this.getText(R.string.about_poi_data));
		strBuilder.append(this.getText(R.string.about_mapquest));
		// The license text goes straight after the two resource texts, in that order.
		strBuilder.append(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(mContext));
		builder.setMessage(strBuilder.toString());
		return builder.create();
	}

}
