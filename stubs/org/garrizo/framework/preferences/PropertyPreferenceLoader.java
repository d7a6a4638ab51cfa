// Stand-in for the Garrizo framework: loads "package/setting=value" lines into user preferences.
package org.garrizo.framework.preferences;

import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.Preferences;

public class PropertyPreferenceLoader {
    public static void load(InputStream stream) throws Exception {
        Properties props = new Properties();
        props.load(stream);
        for (String key : props.stringPropertyNames()) {
            int sep = key.lastIndexOf('/');
            // e.g. "org.garrizo.pv.ca/addr_list" goes to node org/garrizo/pv/ca, setting addr_list
            Preferences.userRoot().node(key.substring(0, sep).replace('.', '/'))
                .put(key.substring(sep + 1), props.getProperty(key));
        }
    }
}
