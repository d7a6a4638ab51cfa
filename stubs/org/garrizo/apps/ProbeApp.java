// Stand-in for a Garrizo application: 'probe'.
package org.garrizo.apps;

import org.garrizo.framework.spi.AppDescriptor;

public class ProbeApp implements AppDescriptor {
    public String getName() {
        return "probe";
    }

    public String getDisplayName() {
        return "Probe";
    }
}
