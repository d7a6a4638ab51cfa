// Stand-in for a Garrizo application: 'display_runtime', which opens .bob files.
package org.garrizo.apps;

import java.util.List;

import org.garrizo.framework.spi.AppResourceDescriptor;

public class DisplayRuntimeApp implements AppResourceDescriptor {
    public String getName() {
        return "display_runtime";
    }

    public String getDisplayName() {
        return "Display Runtime";
    }

    public List<String> supportedFileExtentions() {
        return List.of("bob");
    }
}
