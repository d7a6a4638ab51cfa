// Stand-in for the Garrizo framework: finds the applications registered in META-INF/services.
package org.garrizo.framework.workbench;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;

import org.garrizo.framework.spi.AppDescriptor;

public class ApplicationService {
    public static Collection<AppDescriptor> getApplications() {
        List<AppDescriptor> apps = new ArrayList<>();
        ServiceLoader.load(AppDescriptor.class).forEach(apps::add);
        return apps;
    }
}
