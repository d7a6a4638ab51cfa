/*
 * Checks the launcher end to end by running it in a child JVM, the way its users do, and judging
 * it only by exit code, output, exported settings and what it sends over a socket. launch builds
 * each child with its own preference root and home folder under the test's temp folder, an empty
 * hosts file, and an environment stripped of the variables the launcher reads. Most tests pass
 * their options through exported and look for single entry lines in the XML. The server tests
 * instead bind ApplicationServer inside this test JVM and read what the child sends from a queue.
 */
package org.garrizo.hzb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.garrizo.ui.application.ApplicationServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the launcher as its users do, in a child process with its own preferences folder and no
// name service but an empty hosts file, so nothing leaves this machine.
class LauncherTest {

    /**
     * JUnit makes a new folder for each test. Each launch also takes its own prefs folder inside
     * it, so no run sees another run's preferences.
     */
    @TempDir
    Path dir;

    /**
     * The exit code with the full stdout and stderr of one child run, read after the child has
     * exited.
     */
    record Run(int code, String out, String err) {}

    // Arguments that start with -D go to the JVM, the others to the launcher.
    private Run launch(Map<String, String> env, String... args) throws Exception {
        Path prefs = Files.createTempDirectory(dir, "prefs");
        // Writing an empty file here and pointing jdk.net.hosts.file at it makes the child look up
        // names in that file alone. So host names such as the repo host in
        // defaultSettingsBySystemAndAccess do not resolve.
        Path hosts = Files.writeString(dir.resolve("hosts"), "");
        // Uses the test JVM's own java binary and class path. user.home also points at prefs, so a
        // default garrizo.user folder (user.home/.garrizo) is created under the temp folder too.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Djava.util.prefs.userRoot=" + prefs,
            "-Duser.home=" + prefs, "-Djdk.net.hosts.file=" + hosts));
        // The main class comes after every JVM option, as java requires. For example, "-Dx=1",
        // "-app", "probe" gives java … -Dx=1 Launcher -app probe, and the launcher arguments keep
        // their order.
        List<String> launcherArgs = new ArrayList<>(List.of(Launcher.class.getName()));
        for (String arg : args) {
            (arg.startsWith("-D") ? cmd : launcherArgs).add(arg);
        }
        cmd.addAll(launcherArgs);
        // Sends output to files rather than pipes, so a chatty child cannot block on a full pipe
        // while the test sits in waitFor. The files are read only after exit.
        ProcessBuilder builder = new ProcessBuilder(cmd)
            .redirectOutput(prefs.resolve("out").toFile()).redirectError(prefs.resolve("err").toFile());
        // Drops inherited variables that would change the system, access, CA settings or display
        // number the launcher picks. env is applied after this, so a test can set any of them
        // again.
        builder.environment().keySet().removeIf(k -> k.startsWith("GARRIZO_") || k.startsWith("EPICS_") || k.equals("DISPLAY"));
        builder.environment().putAll(env);
        Process process = builder.start();
        // Fails the test instead of hanging if the child never exits.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "launcher did not exit");
        return new Run(process.exitValue(), Files.readString(prefs.resolve("out")), Files.readString(prefs.resolve("err")));
    }

    /**
     * Adds --export-settings as the last launcher argument and requires exit code 0, so any failed
     * run fails the calling test. Options starting with -D still go to the JVM.
     */
    private String exported(Map<String, String> env, String... args) throws Exception {
        Path file = Files.createTempFile(dir, "export", ".xml");
        List<String> all = new ArrayList<>(List.of(args));
        all.addAll(List.of("--export-settings", file.toString()));
        assertEquals(0, launch(env, all.toArray(new String[0])).code());
        return Files.readString(file);
    }

    /**
     * The exact text the export must contain. For example, entry("a", "b") gives <entry key="a"
     * value="b"/>, so attribute order and quoting must match.
     */
    private static String entry(String key, String value) {
        return "<entry key=\"" + key + "\" value=\"" + value + "\"/>";
    }

    /**
     * The receiver is static and shared, so each call replaces the queue of the one before. The
     * assertion fails early if the port is already bound.
     */
    private static BlockingQueue<List<String>> serve(int port) {
        BlockingQueue<List<String>> received = new LinkedBlockingQueue<>();
        assertTrue(ApplicationServer.create(port).isServer());
        ApplicationServer.setReceiver(received::add);
        return received;
    }

    /**
     * The port is only known to be free at this moment. Something else could bind it before serve
     * does, and then serve's assertion fails.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void helpAndVersion() throws Exception {
        Run help = launch(Map.of(), "--help");
        assertEquals(0, help.code());
        assertTrue(help.out().contains("Usage: hzb-pheobus") && help.out().contains("--export-settings"), help.out());
        // Compared with \n line ends, so the output must use \n rather than the platform
        // separator.
        assertEquals("1.0.0\nusing upstream: 4.7.3\n", launch(Map.of(), "--version").out());
    }

    @Test
    void listPrintsBothApps() throws Exception {
        String out = launch(Map.of(), "--list").out();
        // Both columns are padded to 21 characters. 'probe' is 7 characters plus 14 spaces, and
        // 'display_runtime' is 17 plus 4. Display Runtime is 15 plus 6 before the extension
        // column.
        assertTrue(out.contains("'probe'              Probe\n"), out);
        assertTrue(out.contains("'display_runtime'    Display Runtime      bob\n"), out);
    }

    @Test
    void alternateMainGetsPositionalArguments() throws Exception {
        // Only the arguments after -- reach the alternate main; -resource r stays with the
        // launcher.
        Run run = launch(Map.of(), "--main", EchoMain.class.getName(), "-resource", "r", "--", "a", "b");
        assertTrue(run.out().contains("main: [a, b]\n"), run.out() + run.err());
    }

    @Test
    void defaultSettingsBySystemAndAccess() throws Exception {
        String intMls = entry("addr_list", "cagw.cs.site-b.example");
        assertTrue(exported(Map.of(), "--system", "MLS", "--access", "int").contains(intMls));
        // The same entry with the case flipped shows that system and access names are matched
        // without regard to case.
        assertTrue(exported(Map.of(), "--system", "mls", "--access", "INT").contains(intMls));

        // GARRIZO_SYSTEM and GARRIZO_ACCESS select the same defaults that --system and --access
        // do.
        String dirBessy = exported(Map.of("GARRIZO_SYSTEM", "bessy", "GARRIZO_ACCESS", "dir"));
        assertTrue(dirBessy.contains(entry("addr_list", "cagw.ctl.site-a.example")), dirBessy);
        assertTrue(dirBessy.contains(entry("auto_addr_list", "true")), dirBessy);

        // the repo host does not resolve here, so access falls back to ext
        assertTrue(exported(Map.of(), "-Duser.name=ops-two").contains(entry("addr_list", "cagw.cs.site-b.example:5066")));
        // With no options and no name resolution, the defaults are those of ext access on any
        // system (settings-ext-any.ini in verbosityPicksLoggingFile).
        String anyExt = exported(Map.of());
        assertTrue(anyExt.contains(entry("addr_list", "localhost:5066")), anyExt);
        assertTrue(anyExt.contains(entry("default_apps", "display_runtime, probe")), anyExt);

        // An unknown system ends with exit code 2 and names the bad value on stderr.
        Run unknown = launch(Map.of(), "--system", "nowhere");
        assertEquals(2, unknown.code());
        assertTrue(unknown.err().contains("nowhere"), unknown.err());
    }

    @Test
    void caEnvironmentOverridesDefaults() throws Exception {
        // "yes" is exported as true, and EPICS_CA_SERVER_PORT 5070 is appended to a name server
        // given without a port: ns1 becomes ns1:5070.
        String set = exported(Map.of("EPICS_CA_ADDR_LIST", "ioc1 ioc2", "EPICS_CA_AUTO_ADDR_LIST", "yes",
            "EPICS_CA_SERVER_PORT", "5070", "EPICS_CA_NAME_SERVERS", "ns1"), "-u");
        assertTrue(set.contains(entry("addr_list", "ioc1 ioc2")), set);
        assertTrue(set.contains(entry("auto_addr_list", "true")), set);
        assertTrue(set.contains(entry("server_port", "5070")), set);
        assertTrue(set.contains(entry("name_servers", "ns1:5070")), set);

        // Without EPICS_CA_SERVER_PORT, no server_port entry is written and a bare name server
        // gets 5064. addr_list keeps the default because EPICS_CA_ADDR_LIST is unset.
        String other = exported(Map.of("EPICS_CA_AUTO_ADDR_LIST", "NO", "EPICS_CA_NAME_SERVERS", "ns2"), "-u");
        assertTrue(other.contains(entry("addr_list", "localhost:5066")), other);
        assertTrue(other.contains(entry("auto_addr_list", "false")), other);
        assertTrue(other.contains(entry("name_servers", "ns2:5064")), other);
        assertFalse(other.contains("server_port"), other);

        // A name server that already has a port keeps it.
        String keptPort = exported(Map.of("EPICS_CA_NAME_SERVERS", "ns3:5080"), "-u");
        assertTrue(keptPort.contains(entry("name_servers", "ns3:5080")), keptPort);
    }

    @Test
    void editModeReplacesDefaultApps() throws Exception {
        assertTrue(exported(Map.of(), "-e").contains(entry("default_apps", "edit, convert_edm")));
    }

    @Test
    void settingsFilesLoadInOrder() throws Exception {
        Path xml = dir.resolve("exported.xml");
        Files.writeString(xml, exported(Map.of("EPICS_CA_NAME_SERVERS", "ns9"), "-u"));
        Path props = Files.writeString(dir.resolve("more.ini"), "org.garrizo.ui/default_apps=probe\n");
        // Files load in the order given. The missing file is reported on stderr but does not stop
        // the later files or the export. The ini file's default_apps replaces the value from the
        // XML.
        Run run = launch(Map.of(), "--settings", xml.toString(), "--settings", "missing.ini",
            "--settings", props.toString(), "--export-settings", dir.resolve("out.xml").toString());
        assertTrue(run.err().contains("Failed to load settings from file missing.ini"), run.err());
        String out = Files.readString(dir.resolve("out.xml"));
        // ns9:5064 from the first file survives because neither later file sets name_servers.
        assertTrue(out.contains(entry("name_servers", "ns9:5064")), out);
        assertTrue(out.contains(entry("default_apps", "probe")), out);
    }

    @Test
    void sslKeystoreNeedsBothOptions() throws Exception {
        // The keystore file is never created; only its path ends up in the Kafka properties.
        Path keystore = dir.resolve("k.jks");
        Run run = launch(Map.of(), "--ssl-keystore", keystore.toString(), "--ssl-keystore-pw", "secret",
            "--main", EchoMain.class.getName());
        // The one keystore path and password serve as both keystore and truststore.
        assertTrue(run.out().contains("server: localhost:9093\n"), run.out() + run.err());
        for (String kind : List.of("keystore", "truststore")) {
            assertTrue(run.out().contains("ssl." + kind + ".location=" + keystore + "\n"), run.out());
            assertTrue(run.out().contains("ssl." + kind + ".password=secret\n"), run.out());
        }
        assertTrue(run.out().contains("security.protocol=SSL\n"), run.out());

        // With --ssl-keystore-pw missing, the launcher warns and sets no alarm server at all.
        Run half = launch(Map.of(), "--ssl-keystore", keystore.toString(), "--main", EchoMain.class.getName());
        assertTrue(half.err().contains("Ignoring SSL settings"), half.err());
        assertTrue(half.out().contains("server: null\n"), half.out());
    }

    @Test
    void verbosityPicksLoggingFile() throws Exception {
        // Info messages need -v, and "Using user:" needs FINE level, reached by -vv, --verbose 2,
        // or a logging file with .level=FINE.
        assertFalse(launch(Map.of(), "--list").err().contains("Loading settings for"));
        Run info = launch(Map.of(), "-v", "--list");
        assertTrue(info.err().contains("Loading settings for: settings-ext-any.ini"), info.err());
        assertFalse(info.err().contains("Using user:"), info.err());
        assertTrue(launch(Map.of(), "-vv", "--list").err().contains("Using user:"));
        assertTrue(launch(Map.of(), "--verbose", "2", "--list").err().contains("Using user:"));

        Path logging = Files.writeString(dir.resolve("logging.properties"),
            "handlers=java.util.logging.ConsoleHandler\n.level=FINE\njava.util.logging.ConsoleHandler.level=FINE\n");
        assertTrue(launch(Map.of(), "--logging", logging.toString(), "--list").err().contains("Using user:"));
    }

    @Test
    void laterLaunchSendsArgumentsToServer() throws Exception {
        int port = freePort();
        BlockingQueue<List<String>> received = serve(port);
        // Options are rewritten before sending: --layout l becomes -layout l, and -clean x becomes
        // -clean -resource x, as the expected list shows.
        assertEquals(0, launch(Map.of(), "--server", String.valueOf(port),
            "-resource", "r", "-app", "probe", "--layout", "l", "-clean", "x").code());
        assertEquals(List.of("-resource", "r", "-app", "probe", "-layout", "l", "-clean", "-resource", "x"),
            received.poll(10, TimeUnit.SECONDS));

        // --no-server stops the child from sending even with a port given. The one-second poll
        // then finds nothing.
        launch(Map.of(), "--no-server", "--server", String.valueOf(port), "-app", "probe");
        assertNull(received.poll(1, TimeUnit.SECONDS));

        // without --server the port is 4918 + the display number
        int display = 100;
        // Starts at display 100 and moves up until this JVM can bind 4918 + display. create does
        // not set a receiver, so it is set again below.
        while (!ApplicationServer.create(4918 + display).isServer()) {
            display++;
        }
        ApplicationServer.setReceiver(received::add);
        // DISPLAY ":100.0" gives display number 100, so the child sends to port 5018 when the loop
        // stopped at 100.
        assertEquals(0, launch(Map.of("DISPLAY", ":" + display + ".0"), "-app", "probe").code());
        assertEquals(List.of("-app", "probe"), received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void clearSendsEmptyMementoFirst() throws Exception {
        int port = freePort();
        BlockingQueue<List<String>> received = serve(port);
        // -c sends -layout with a fresh memento file ahead of the requested -layout l, so the list
        // is -layout, path, -layout, l.
        assertEquals(0, launch(Map.of(), "-c", "--server", String.valueOf(port), "--layout", "l").code());
        List<String> args = received.poll(10, TimeUnit.SECONDS);
        assertEquals(List.of("-layout", "-layout", "l"), List.of(args.get(0), args.get(2), args.get(3)));
        String memento = Files.readString(Path.of(args.get(1)));
        // The file must be an XML declaration followed directly by an empty memento element, with
        // nothing between them.
        assertTrue(memento.matches("<\\?xml.*\\?><memento/>"), memento);
    }
}
