/* Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves: only what the plug-in calls and a host needs. */
package io.dcloud.feature.uniapp.ui.action;

/** A component's element data as the page declares it. */
public class AbsComponentData {
}
