/*
 * Holds the Context and ConfigSend_SlideDrawer that UpdateSendItemsFilter reads while filtering
 * and publishing. getImmutableCopy returns this same instance, so the filter works on the caller's
 * object rather than a snapshot.
 */
package com.selvadex.goosm;

import android.content.Context;

import com.selvadex.andtools.TFConstraint;
import com.selvadex.goosm.widget.ConfigSend_SlideDrawer;

public class UpdateSendItemsConstraint implements TFConstraint<UpdateSendItemsConstraint>{

	final Context context;
	final ConfigSend_SlideDrawer configsend_slidedrawer;
	
	public UpdateSendItemsConstraint(Context context, ConfigSend_SlideDrawer configsend_slidedrawer) {
		this.context=context;
		this.configsend_slidedrawer=configsend_slidedrawer;
	}
	
	/**TODO - use a static application context to be safe ?*/
	@Override
	public UpdateSendItemsConstraint getImmutableCopy() {
		return this;
	}
}
