/*
 * The phone's part under Robolectric (not part of the app): an activity's parent as the system
 * gives it. Robolectric answers getParent() from a record of its own that an ActivityGroup's
 * LocalActivityManager does not fill; this shadow answers the parent the activity was attached
 * with. Registered in src/test/resources/robolectric.properties.
 */
package com.zentezo.android.heliar.stubs;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {

	@Implementation
	protected Activity getParent() {
		Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
		return parent != null ? parent : super.getParent();
	}
}
