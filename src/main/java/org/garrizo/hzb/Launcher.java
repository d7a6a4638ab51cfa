/*
 * Parses the command line with picocli into the option fields, then runs exactly one of four
 * modes: print the available applications, export the user preferences, call another class's main,
 * or start the JavaFX UI. Before any mode it sets up logging and picks a default settings file
 * from the system and access values, which are given or else derived from the user name, the host
 * name and a network probe. It then applies preference changes from flags, settings files and SSL
 * options, in that order. Resource, app, layout and clean options are collected into appArgs,
 * which are either sent to an already running instance through ApplicationServer or passed to the
 * UI application.
 */
package org.garrizo.hzb;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Application;

import org.garrizo.framework.persistence.XMLMementoTree;
import org.garrizo.framework.preferences.PropertyPreferenceLoader;
import org.garrizo.framework.spi.AppDescriptor;
import org.garrizo.framework.spi.AppResourceDescriptor;
import org.garrizo.framework.workbench.ApplicationService;
import org.garrizo.framework.workbench.Locations;
import org.garrizo.ui.application.ApplicationServer;
import org.garrizo.ui.application.GarrizoApplication;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * picocli builds the help, usage and version text from this annotation; mixinStandardHelpOptions
 * adds -h and -V, and the -V lines come from VersionProvider.
 */
@Command(name = "hzb-pheobus", mixinStandardHelpOptions = true, versionProvider = Launcher.VersionProvider.class,
    descriptionHeading = "%nDescription:%n",
    parameterListHeading = "%nParameters:%n",
    optionListHeading = "%nOptions:%n",
    description = "Launches Pheobus with predefined settings and provides additional options over the default Garrizo launcher." +
        "The appropriate settings-set is auto-determined, see --system and --access for details." +
        "Allows usage of double dash (--) long options and clustering of single letter short options," +
        " e.g. -ceu for -c -e- -u",
    footerHeading = "%n",
    footer = {"In 'server' mode (default mode for this launcher), first instance opens UI.", 
        "Additional calls to open resources are then forwarded to the initial instance.",
        "", 
        "The '-resource' parameter can be a URI for a file or web link.",
        "The schema 'pv://?PV1&PV2&PV3' is used to pass PV names,",
        "and the 'app=..' query parameter picks a specific app for opening the resource.",
        "",
        "Examples:",
        "-resource '/path/to/file'",
        "   Opens that file with the default application.",
        "-resource 'file:/absolute/path/to/file'",
        "   Same, but makes the 'file' schema specific.",
        "-resource 'http://my.site/path/to/file'",
        "   Reads web link, opens with default application.",
        "-resource 'file:/abs/path/file?app=display_runtime&MACRO1=value+1&MACRO2=xy'",
        "   Opens file with 'display_runtime' app, passing macros.",
        "-resource 'pv://?sim://sine&app=probe'",
        "   Opens the 'sim://sine' PV with 'probe'.",
        "-resource 'pv://?Fred&sim://sine&app=pv_table'",
        "   Opens two PVs PV with 'pv_table'.",
        "-resource '...&target=window'",
        "   Opens resource in separate window.", 
        "-resource '...&target=name_of_pane'",
        "   Opens resource in named pane."
    })
public class Launcher implements Runnable {

    // Public logger used by every method here; its levels and handlers come from the properties
    // that configureLogger reads at the start of run.
    public static final Logger logger = Logger.getLogger(Launcher.class.getName());

    // Positional arguments: in the default mode each becomes a "-resource" pair in appArgs, and
    // with --main they are the whole argument array of the alternate main.
    @Parameters(paramLabel = "<resources>", description = "Additional arguments are interpreted as resources or passed - as is - to the alternate main")
    List<String> posArgs = new ArrayList<>();

    // Repeatable; each value is forwarded as a "-resource" pair in appArgs, in the order given.
    @Option(names = {"-resource", "--resource"}, paramLabel = " /tmp/example.plt", description = "Open an application configuration file with the default application")
    private String[] resources = {};

    @Option(names = {"-app", "--app"}, paramLabel = "<app-name>", description = "Launch the given <app-name>")
    private String[] apps = {};

    // Each file is read by loadSettingsFile after the default settings and after the -u and -e
    // preference changes, so its values override those.
    @Option(names = {"-settings", "--settings"}, paramLabel = " settings.xml", description = "Import settings from file, either exported XML or property file fromat")
    private Path[] settings = {};

    @Option(names = {"-clean", "--clean"}, description = "Start with a blank workspace. Overrides -app, -resource and -layout.")
    private boolean clean;

    // Writes an empty memento to a temporary file and passes it as -layout; that pair lands in
    // appArgs before any pair from --layout.
    @Option(names = {"-c", "--clear"}, description = "Start with an empty memento file. More useful than clean.")
    private boolean clear;

    // Only honoured when --list is absent; run then exports the preferences and returns without
    // starting the UI.
    @Option(names = {"-export_settings", "--export-settings"}, paramLabel = " settings.xml", description = "Export settings to file")
    private Path exportPath;

    @Option(names = {"-logging", "--logging"}, paramLabel = " logging.properties", description = "Load other log settings. Overwrites the defaults configured via verbosity.")
    private Path loggingProperties;

    // Checked first among the modes, so it wins over --export-settings and --main.
    @Option(names = {"-list", "--list"}, description = "List available application features")
    private boolean list;

    // Zero means not given; run then derives the port from DISPLAY, and --no-server forces it back
    // to zero, which turns server mode off.
    @Option(names = {"-server", "--server"}, paramLabel = "<port-number>", 
        description = "Create instance server on given TCP port. " +
            "In contrast to the original, this launcher will run in server mode unless the --no-server flag is given." +
            "Default Port: 4918 + ${DISPLAY}"
        )
    private int serverPort;

    // Takes precedence over starting the UI but not over --list or --export-settings; the named
    // class needs a static main(String[]).
    @Option(names = {"-main", "--main"}, paramLabel = "org.package.Main",
        description = "Run alternate application Main. " +
            "All arguments that are not understood by the launcher " +
            "are passed to alternate main. " + 
            "Avoid confusion with launcher options by using -- " +
            "to denote the end of options/flags.")
    private String main;

    // Appended to appArgs after any -layout that --clear produced.
    @Option(names = {"-layout", "--layout"}, paramLabel = "/path/to/Example.memento", description = "Start with the specified saved layout instead of the default 'memento'")
    private Path layout;

    // Checked after the port is derived, so it also overrides an explicit --server value.
    @Option(names = {"-n", "--no-server"}, description = "start a new garrizo instance, do not start or use a server")
    private boolean noServer; 

    // When GARRIZO_SYSTEM is unset, picocli leaves the field null and loadDefaultSettings fills
    // it; values match case-insensitively because main enables that.
    @Option(names = {"-system", "--system"}, paramLabel = "ANY",
        description = { 
            "The system to start Garrizo for. " +
                "Determines the loaded settings. " +
                "If not provided, the value is taken in order from $GARRIZO_SYSTEM and then auto determined based on the network. ",
            "Valid values: ${COMPLETION-CANDIDATES}" },
        defaultValue = "${env:GARRIZO_SYSTEM}")
    private SystemSpec system;

    // Resolved like --system, but from GARRIZO_ACCESS.
    @Option(names = {"-access", "--access"}, paramLabel = "EXT",
        description = {
            "The location relative to the system. " + 
                "Determines the loaded settings. " + 
                "If not provided, the value is taken in order from $GARRIZO_ACCESS and then auto determined based on the network. ", 
            "Valid values: ${COMPLETION-CANDIDATES}" },
        defaultValue = "${env:GARRIZO_ACCESS}")
    private AccessMode access;

    // Each -v adds one array element, so -vvv gives length 3; that length is the log level only
    // when --verbose left logLevel at 0.
    @Option(names = "-v", description = "increase verbosity")
    private boolean[] verbosity = {};

    // Absent it stays 0, "--verbose" alone gives the fallback 1, and "--verbose=2" gives 2.
    @Option(names = "--verbose", arity = "0..1", defaultValue = "0", fallbackValue = "1", description = "set verbosity to the given level")
    private int logLevel;

    @Option(names = {"-u", "--use-environment"}, description = "use CA environment variables, e.g. CA_ADDR_LIST")
    private boolean caEnv;

    @Option(names = {"-e", "--edit"}, description = "change default app order to open displays in edit mode")
    private boolean edit;

    // configureSSL needs both this and --ssl-keystore-pw; giving only one logs a warning and
    // changes nothing.
    @Option(names = "--ssl-keystore", paramLabel = " keystore.jks", description = "Use the provided keystore file as the truststore and keystore for SSL connection to Kafka. Force SSL connection.")
    private Path keystore;

    @Option(names = "--ssl-keystore-pw", paramLabel = "", description = "Password for the SSL keystore")
    private String keystorePassword;

    // Arguments for the UI application, filled by run and addEmptyMemento as flag/value pairs.
    private List<String> appArgs = new ArrayList<>();


    // Case-insensitive enum matching lets "--system bessy" select BESSY; execute returns picocli's
    // exit code (0 after run returns normally or after help or version output, nonzero on bad
    // input), which becomes the process exit status.
    public static void main(String[] args){
        CommandLine cmd = new CommandLine(new Launcher());
        cmd.setCaseInsensitiveEnumValuesAllowed(true);
        int exitCode = cmd.execute(args);
        System.exit(exitCode);
    }

    // Steps run in a fixed order: logging first, Locations.initialize before any settings load,
    // and default settings before the flag-driven changes and settings files so that those
    // override them. The modes are tested as list, export, main, then UI.
    @Override
    public void run() {

        // prep logger
        logLevel = logLevel == 0 ? verbosity.length : logLevel;
        // On failure a message goes to standard output and run returns, so no mode runs.
        try {
            configureLogger(logLevel, loggingProperties);
        } catch (IOException ex) {
            System.out.println("Failed to initialize logger");
            System.out.println(ex);
            return;
        }

        // prep preferences
        Locations.initialize();
        // Besides loading preferences, this fixes the access and system fields for the rest of the
        // run.
        loadDefaultSettings();
        //-- the following are options that trigger preference changes
        if (caEnv) {
            applyCAEnv();
        }
        if (edit) {
            setEditMode();
        }
        if (clear) {
            addEmptyMemento();
        }

        // load further settings files
        for (Path filepath : this.settings) {
            loadSettingsFile(filepath);
        }

        // prep ssl connection
        if (keystore != null || keystorePassword != null) {
            // Reached when either SSL option is set; configureSSL itself decides whether both are
            // present.
            configureSSL();
        }

        // default server port is derived from the X display number
        if (this.serverPort == 0) {
            this.serverPort = 4918;
            try {
                // The port is 4918 plus the display number: DISPLAY ":1.0" splits to "1.0", then
                // "1", giving 4919, and "host:10.0" gives 4928. If DISPLAY is unset or malformed,
                // the exception is swallowed and 4918 stays.
                this.serverPort += Integer.parseInt(System.getenv("DISPLAY").split(":")[1].split("\\.")[0]);
            } catch (NullPointerException | ArrayIndexOutOfBoundsException | NumberFormatException | SecurityException e) {
            }
        }
        if (noServer) {
            this.serverPort = 0;
        }

        //-- add resources, apps and layout
        for (String resource : this.resources) {
            // Each resource becomes two elements, flag then value, the same pair form used for
            // apps and layout.
            this.appArgs.add("-resource");
            this.appArgs.add(resource);
        }
        for (String app : this.apps) {
            this.appArgs.add("-app");
            this.appArgs.add(app);
        }
        if (this.layout != null) {
            this.appArgs.add("-layout");
            this.appArgs.add(this.layout.toString());
        }
        if (this.clean) {
             this.appArgs.add("-clean");
        }

        if (this.list) { // print list of applications, then exit
            // Descriptors come from ApplicationService; those that are AppResourceDescriptor get a
            // third column with their file extensions joined by ", ".
            Collection<AppDescriptor> apps = ApplicationService.getApplications();
            System.out.format("Name                 Description          File Extensions\n");
            for (AppDescriptor app : apps) {
                if (app instanceof AppResourceDescriptor) {
                    AppResourceDescriptor app_res = (AppResourceDescriptor) app;
                    System.out.format("%-20s %-20s %s\n", "'" + app.getName() + "'", app.getDisplayName(),
                            app_res.supportedFileExtentions().stream().collect(Collectors.joining(", ")));
                } else {
                    System.out.format("%-20s %s\n", "'" + app.getName() + "'", app.getDisplayName());
                }
            }

        } else if (this.exportPath != null) { // export settings, then exit
            System.out.println("Exporting settings to " + this.exportPath);
            try (OutputStream exportStream = Files.newOutputStream(exportPath)) {
                // Exports everything under the user node org/garrizo in the Preferences XML
                // format, including values put earlier in this run, such as the -u and -e changes.
                Preferences.userRoot().node("org/garrizo").exportSubtree(exportStream);
            } catch (IOException | BackingStoreException ex) {
                System.out.println("Failed to export settings: " + ex);
            }

        } else if (this.main != null) { // launch java class main method with posArgs as arguments
            try {
                Class<?> main_class = Class.forName(this.main);
                Method main_method = main_class.getDeclaredMethod("main", String[].class);
                // The String array is wrapped in an Object array so invoke passes it as the one
                // String[] parameter instead of spreading it as separate arguments; the receiver
                // is null because main is static.
                main_method.invoke(null, new Object[] {this.posArgs.toArray(new String[this.posArgs.size()])});
            } catch (Exception ex) {
                // Any failure, such as a missing class, no main(String[]) or an exception thrown
                // inside main, is logged and run returns.
                logger.log(Level.SEVERE, "Failed to start alternate main", ex );
            }

        } else { // start garrizo
            logger.info("Garrizo (PID " + ProcessHandle.current().pid() + ")");

            //-- convert posArgs to resources
            for (String arg : this.posArgs) {
                // Positional arguments become resources only in this mode, after the entries for
                // explicit resources, apps, layout and clean.
                this.appArgs.add("-resource");
                this.appArgs.add(arg);
            }

            logger.fine("Passing to garrizo: " + this.appArgs.stream().collect(Collectors.joining(" ")));

            // server_running means this process should open the UI; it starts true, so a failed
            // server setup or server mode being off still launches the UI.
            boolean server_running = true;
            boolean launch_server = this.serverPort != 0;

            if (launch_server) {
                try {
                    logger.fine("Launching server on port: " + this.serverPort);
                    ApplicationServer server = ApplicationServer.create(this.serverPort);
    
                    // When this process did not become the server, the arguments are handed to the
                    // existing instance and no UI opens here.
                    if (!server.isServer()) {
                        server.sendArguments(this.appArgs);
                        server_running = false;
                    }
    
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Failed to launch garrizo server", ex );
                }
            }

            //-- if this process is the server or not listening as a server, launch garrizo
            if (server_running) {
                // Application.launch does not return until the JavaFX application has exited.
                Application.launch(GarrizoApplication.class, this.appArgs.toArray(new String[0]));
            }
        }
    }

    private void configureLogger(int logLevel, Path loggingConfig) throws IOException {
        // The level is clamped to 0..3, so --verbose=7 reads /logging_level03.properties and -vv
        // reads /logging_level02.properties; a custom file replaces this choice.
        logLevel = logLevel < 0 ? 0 : logLevel;
        logLevel = logLevel > 3 ? 3 : logLevel;

        InputStream logPropStream;
        if (loggingConfig == null) {
            //-- read default config file
            logPropStream = Launcher.class.getResourceAsStream(String.format("/logging_level%02d.properties", logLevel));
        } else {
            //-- read custom config file
            logPropStream = Files.newInputStream(loggingConfig, StandardOpenOption.READ);
        }
        // The try-with-resources closes the stream after readConfiguration, which replaces the
        // whole LogManager configuration.
        try (logPropStream) {
            LogManager.getLogManager().readConfiguration(logPropStream);
        }
    }

    private void loadDefaultSettings() {
        // Fallbacks when no rule below matches: EXT access and ANY system.
        AccessMode autoAccess = AccessMode.EXT;
        SystemSpec autoSystem = SystemSpec.ANY;

        // Detection runs if either value is missing, but only the missing ones are replaced at the
        // end, so an explicit --system keeps its value while access is detected.
        if (this.access == null || this.system == null) {
            logger.fine("auto determining system and access");
            String hostname = "unkown";
            try  {
                InetAddress addr = InetAddress.getLocalHost();
                // The canonical host name is lower-cased so matching ignores case; if the local
                // host can't be resolved, the placeholder matches none of the fragments.
                hostname = addr.getCanonicalHostName().toLowerCase();
            } catch (UnknownHostException ex) {
                logger.fine("can't resolve hostname");
            }
            String user = System.getProperty("user.name", "unkown").toLowerCase();
            logger.fine("Using user: " + user + " hostname: " + hostname);
            // try to figure system config from user and hostname
            if (user.contains("ops-one") || hostname.contains("ctl.site-a.example")) {
                autoSystem = SystemSpec.BESSY;
            } else if (user.contains("ops-two") || hostname.contains("cs.site-b.example")) {
                autoSystem = SystemSpec.MLS;
            } else if (user.contains("ops-three") || hostname.contains("ops.site-c.example")) {
                autoSystem = SystemSpec.BPRO;
            } else if (user.contains("ops-four") || hostname.contains("site-d.example")) {
                autoSystem = SystemSpec.HOBICAT;
            }

            // try to determine access from location
            if (hostname.contains("ctl.site-a.example") || hostname.contains("cs.site-b.example") || hostname.contains("ops.site-c.example") || hostname.contains("site-d.example")) {
                autoAccess = AccessMode.DIR;
            }

            // check wether to use INT access
            if (autoAccess == AccessMode.EXT) {
                // Only while still EXT: a TCP connect to port 22 of a fixed host, limited to 1000
                // ms, switches to INT on success; failed name lookup, refusal and timeout are all
                // IOExceptions and keep EXT.
                try (Socket test = new Socket()) {
                    SocketAddress repo = new InetSocketAddress(InetAddress.getByName("repo.site-e.example"), 22);
                    test.connect(repo, 1000);
                    logger.fine("repo found");
                    autoAccess = AccessMode.INT;
                } catch (IOException ex) {
                    logger.fine("can't connect to repo");
                }
            }
        }
        this.access = this.access == null ? autoAccess : this.access;
        this.system = this.system == null ? autoSystem : this.system;

        // For example, access INT and system MLS give "settings-int-mls.ini", read from the
        // classpath root.
        String defaultSettings = "settings-" + this.access.toString().toLowerCase() + "-" + this.system.toString().toLowerCase() + ".ini";
        logger.info("Loading settings for: " + defaultSettings);
        try {
            PropertyPreferenceLoader.load(getClass().getResourceAsStream("/"+defaultSettings));
        } catch (Exception ex) {
            // A loading error is logged and run carries on without default settings.
            logger.log(Level.SEVERE, "Error loading default settings from " + defaultSettings, ex);
        }
    }

    private void applyCAEnv() {
        Preferences pvPrefs = Preferences.userRoot().node("org/garrizo/pv/ca");
        // Maps each preference key to an environment variable; a variable that is set is copied
        // unchanged, and an unset one leaves the preference as loaded.
        Map<String,String> garrizoToEnv = Map.of(
                "addr_list", "EPICS_CA_ADDR_LIST",
                "repeater_port", "EPICS_CA_REPEATER_PORT",
                "server_port", "EPICS_CA_SERVER_PORT",
                "beacon_period", "EPICS_CA_BEACON_PERIOD",
                "connection_timeout", "EPICS_CA_CONN_TMO",
                "max_array_bytes", "EPICS_CA_MAX_ARRAY_BYTES"
        );
        for (Map.Entry<String,String> entry: garrizoToEnv.entrySet()) {
            setPrefFromEnv(pvPrefs, entry.getKey(), entry.getValue());
        }

        if (System.getenv("EPICS_CA_AUTO_ADDR_LIST") != null) {
            // Only "YES", in any letter case, becomes "true"; any other value, such as "no" or
            // "1", becomes "false".
            String auto = System.getenv("EPICS_CA_AUTO_ADDR_LIST").toUpperCase().equals("YES") ? "true" : "false";
            logger.fine("setting 'auto_addr_list' from env to '" + auto + "'");
            pvPrefs.put("auto_addr_list", auto);
        }

        String nameServer = System.getenv("EPICS_CA_NAME_SERVERS");
        if (nameServer != null) {
            // A name server without a colon gets a port: EPICS_CA_SERVER_PORT if set, else 5064,
            // so "host" becomes "host:5064".
            if (!nameServer.contains(":")) {
                String port = System.getenv("EPICS_CA_SERVER_PORT");
                port = port == null ? "5064" : port;
                nameServer = nameServer + ":" + port;
            }
            logger.fine("setting 'name_server' from env to '" + nameServer + "'");
            pvPrefs.put("name_servers", nameServer);
        }
    }
    // Used by applyCAEnv for the one-to-one copies; unset variables are skipped.
    private void setPrefFromEnv(Preferences prefs, String prefName, String envName) {
        String val = System.getenv(envName);
        if (val != null) {
            logger.fine("setting '" + prefName + "' from env to '" + val + "'");
            prefs.put(prefName, val);
        }
    }

    private void setEditMode() {
        Preferences uiPrefs = Preferences.userRoot().node("org/garrizo/ui");
        // Overwrites default_apps; a settings file loaded afterwards can still replace it.
        uiPrefs.put("default_apps", "edit, convert_edm");
    }

    private void loadSettingsFile(Path filePath) {
        logger.info("Loading settings from " + filePath);
        try (InputStream inStream = Files.newInputStream(filePath, StandardOpenOption.READ)) {
            // The suffix test is case-sensitive, so "SETTINGS.XML" goes to the property loader.
            if (filePath.toString().endsWith(".xml")) {
                Preferences.importPreferences(inStream);
            } else {
                PropertyPreferenceLoader.load(inStream);
            }
        } catch (Exception ex) {
            // A failure affects only this file; the remaining files still load.
            logger.log(Level.SEVERE, "Failed to load settings from file " + filePath, ex );
        }
    }

    private void addEmptyMemento() {
        try {
            logger.info("clearing memento");
            XMLMementoTree memento = XMLMementoTree.create();
            // The empty tree goes to a new temporary file, and only after writing is its path
            // added as -layout, so on any failure appArgs is unchanged.
            File tempFile = File.createTempFile("empty-memento", "");
            memento.write(new BufferedOutputStream(new FileOutputStream(tempFile)));
            this.appArgs.add("-layout");
            this.appArgs.add(tempFile.getAbsolutePath());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "failed to clear memento", ex );
        }
    }

    private void configureSSL() {
		// Both values are required; run calls this when either is set, so one alone reaches the
		// warning branch.
		if (keystore != null && keystorePassword != null) {
			Properties kafkaProps = new Properties();
			try {
				// Base settings come from /kafka-ssl.properties on the classpath; the one keystore
				// file and password then serve as both truststore and keystore.
				try (InputStream baseProps = Launcher.class.getResourceAsStream("/kafka-ssl.properties")) {
					kafkaProps.load(baseProps);
				}

				kafkaProps.setProperty("ssl.truststore.location", this.keystore.toAbsolutePath().toString());
				kafkaProps.setProperty("ssl.keystore.location", this.keystore.toAbsolutePath().toString());
				kafkaProps.setProperty("ssl.truststore.password", this.keystorePassword);
				kafkaProps.setProperty("ssl.keystore.password", this.keystorePassword);

                // write temp kafkaProps 
                File tempPropsFile = File.createTempFile("kafka-ssl", ".properties");
                // The merged properties live in a temporary file deleted when the JVM exits; the
                // alarm preferences point to it and take their server from the base file's
                // bootstrap.servers.
                tempPropsFile.deleteOnExit();
                try (FileOutputStream propsStream = new FileOutputStream(tempPropsFile)) {
                    kafkaProps.store(propsStream, "temporary kafka properties");
                }
                logger.fine("created temp props file: " + tempPropsFile.toString());

                Preferences alarmNode = Preferences.userRoot().node("org/garrizo/applications/alarm");
                alarmNode.put("server", kafkaProps.getProperty("bootstrap.servers"));
                alarmNode.put("kafka_properties", tempPropsFile.getAbsolutePath());

			} catch (IOException ex) {
                logger.log(Level.SEVERE, "failure setting up kafka ssl properties", ex);
			}
		} else {
            logger.warning("Ignoring SSL settings. Both keystore and password are required");
		}
	}

	// Values accepted by --system; lower-cased, each forms the last part of the default settings
	// name.
	private enum SystemSpec {
		ANY,

		// machines
		BESSY,
		BLC,
		BPRO,
		HOBICAT,
		MLS,
		TEST,
	}

	// Values accepted by --access; lower-cased, each forms the middle part of the default settings
	// name.
	private enum AccessMode {
		EXT,
		INT,
		DIR,
	}

    // picocli calls getVersion for -V; reading /version.properties gives two lines, this
    // launcher's version and the upstream version, and any failure, including a missing resource,
    // returns one line with the exception instead of throwing.
    static class VersionProvider implements IVersionProvider {
        public String[] getVersion() throws Exception {
            Properties versionProps = new Properties();
            try {
                versionProps.load(this.getClass().getResourceAsStream("/version.properties"));
                return new String[] {
                    versionProps.getProperty("hzb_version"),
                    "using upstream: " + versionProps.getProperty("garrizo_version")};
            } catch (Exception ex) {
                return new String[] {"Unable to read version: " + ex};
            }
        }
    }
}
