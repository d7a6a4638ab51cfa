// Stand-in for the Garrizo framework: an application that opens resources.
package org.garrizo.framework.spi;

import java.util.List;

public interface AppResourceDescriptor extends AppDescriptor {
    List<String> supportedFileExtentions();
}
