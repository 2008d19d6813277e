/*
 * The phone's part under Robolectric (not part of the app): an activity group's parent as the
 * system gives it. Robolectric's own shadow of ActivityGroup would take precedence over
 * HostActivityShadow for a group inside a tab, so a group gets HostActivityShadow's answer here:
 * the parent it was attached with. Registered in src/test/resources/robolectric.properties.
 */
package com.zentezo.android.heliar.stubs;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class HostActivityGroupShadow extends HostActivityShadow {
}
