// Stand-in for the Garrizo framework: the install and user folders.
package org.garrizo.framework.workbench;

import java.io.File;

public class Locations {
    public static void initialize() {
        if (System.getProperty("garrizo.install") == null) {
            System.setProperty("garrizo.install", System.getProperty("user.dir"));
        }
        if (System.getProperty("garrizo.user") == null) {
            System.setProperty("garrizo.user", new File(System.getProperty("user.home"), ".garrizo").getPath());
        }
        new File(System.getProperty("garrizo.user")).mkdirs();
    }
}
