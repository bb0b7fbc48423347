/* Stand-in for the uni-app runtime (the host that loads this plug-in), which no registry serves: only what the plug-in calls and a host needs. */
package io.dcloud.feature.uniapp.ui.component;

/** The element that holds a component. */
public class AbsVContainer {
}
