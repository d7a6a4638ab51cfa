package org.garrizo.hzb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

// An alternate main for the tests: prints its arguments and the alarm settings that --ssl-keystore
// leaves, with the Kafka file that only lives as long as the launcher's JVM.
public class EchoMain {
    public static void main(String[] args) throws Exception {
        System.out.println("main: " + List.of(args));
        Preferences alarm = Preferences.userRoot().node("org/garrizo/applications/alarm");
        System.out.println("server: " + alarm.get("server", null));
        String kafkaProps = alarm.get("kafka_properties", null);
        if (kafkaProps != null) {
            System.out.println(Files.readString(Path.of(kafkaProps)));
        }
    }
}
