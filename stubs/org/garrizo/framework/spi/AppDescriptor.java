// Stand-in for the Garrizo framework: an application that Garrizo offers.
package org.garrizo.framework.spi;

public interface AppDescriptor {
    String getName();

    String getDisplayName();
}
