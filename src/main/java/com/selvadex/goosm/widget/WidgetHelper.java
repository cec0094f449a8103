/*
 * Selects, in a spinner found under parent, the entry of a string-array resource that equals the
 * given text.
 */
package com.selvadex.goosm.widget;

import android.view.View;
import android.widget.Spinner;

public class WidgetHelper {

	public static void setSpinnerSelection(View parent, final String spinnerSelection, int spinnerArrayId, int spinnerId) {
		final String[] spinnerElements = parent.getResources().getStringArray(spinnerArrayId);
		final int spinnerElements_nb = spinnerElements.length;
		int selection_index = -1;
		// Stops at the first match; with no match the index stays -1 and is still passed to
		// setSelection.
		for (int i = 0; i<spinnerElements_nb && selection_index == -1; ++i) {
			if(spinnerElements[i].equals(spinnerSelection))
				selection_index = i;
		}
		final Spinner spinner = (Spinner) parent.findViewById(spinnerId);
		spinner.setSelection(selection_index);
	}
}
