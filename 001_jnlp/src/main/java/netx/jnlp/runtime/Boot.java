/*
 * Command-line entry point that parses options, sets up logging and the update policy, then runs
 * one of several modes: clearing the cache, listing it, uninstalling, importing or launching an
 * application file. main passes the parsed CommandLine to run. run sets the cache base directory
 * in JNLPRuntime and may show a progress dialog. It then builds the JNLPFile from the first
 * non-option argument and may switch to a system cache before initializing the runtime. Many paths
 * end the JVM through System.exit, and failures are logged or, outside silent modes, shown in an
 * error dialog that exits with status 1.
 */
package netx.jnlp.runtime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.swing.SwingUtilities;

import netx.jnlp.JNLPFile;
import netx.jnlp.LaunchException;
import netx.jnlp.Launcher;
import netx.jnlp.cache.CacheEntry;
import netx.jnlp.cache.CacheUtil;
import netx.jnlp.cache.Resource;
import netx.jnlp.cache.SimpleDownloadIndicator;
import netx.jnlp.cache.UpdatePolicy;
import netx.jnlp.ui.Messages;
import netx.jnlp.ui.StatusDlg;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * This provides static methods that boot the JNLP environment
 */
public final class Boot {
	
	private static final Logger logger = LogManager.getLogger(Boot.class);
	
    /**
     * Each name is given to commons-cli as the option's short name, so on the command line they
     * are written with a single dash, such as -silent or -import.
     */
    private static final String OPTION_SILENT = "silent";
    private static final String OPTION_IMPORT = "import";
    private static final String OPTION_VIEWER = "viewer";
    private static final String OPTION_UNINSTALL = "uninstall";
    private static final String OPTION_OFFLINE = "offline";
    private static final String OPTION_VERBOSE = "verbose";
    private static final String OPTION_TRACE = "trace";
    private static final String OPTION_DEBUG = "debug";
    private static final String OPTION_HELP = "help";
    private static final String OPTION_VERSION = "version";
    /**
     * Registered only inside parseCmdLine, so the option is accepted but never appears in the
     * printed help.
     */
    private static final String OPTION_CLEAR_CACHE = "cc";

    /**
     * Get the translated message
     */
    public static String R(String key) {
        // Used for the launch error texts and the debug file-location line below.
        return JNLPRuntime.getMessage(key);
    }

    /**
     * On return the CommandLine is never null, because no arguments, help, version and parse
     * errors all end the JVM first; main relies on this and dereferences the result without a
     * check.
     */
    static CommandLine parseCmdLine(String[] args) {
        CommandLineParser parser = new DefaultParser();
        try {
            Options options = createOptions();
            // Added here rather than in createOptions, because printHelp builds its own fresh
            // option set and so leaves this one out.
            options.addOption(new Option(OPTION_CLEAR_CACHE,"clear cache, undocumented"));
            CommandLine cmd = parser.parse(options, args);
            // An empty argument array parses without error, so it is caught here explicitly and
            // shows the usage text.
            if (args.length==0 || cmd.hasOption(OPTION_HELP)) {
                printHelp();
                System.exit(0);
            }
            if (cmd.hasOption(OPTION_VERSION)) {
                System.out.println("Egje Web Start version: "+JNLPRuntime.getImplVersion());
                System.exit(0);
            }
            // The option value is copied into the JSSE javax.net.debug property; for example,
            // -debug ssl sets it to ssl, which affects SSL/TLS connections made later in this JVM.
            if (cmd.hasOption(OPTION_DEBUG)) {
            	System.setProperty("javax.net.debug", cmd.getOptionValue(OPTION_DEBUG));
            }
            return cmd;
        } catch (ParseException e) {
            System.out.println(e.getMessage()+"\n");
            printHelp();
            System.exit(0);
        }
        return null;
    }

    /**
     * debug is declared with a required value, and uninstall with an optional argument; the other
     * options are plain flags.
     */
    private static Options createOptions() {
        Options options = new Options();
        options.addOption(new Option(OPTION_HELP,"print this message"));
        options.addOption(new Option(OPTION_VERSION,"print version"));

        options.addOption(new Option(OPTION_VERBOSE,"display additional output"));
        options.addOption(new Option(OPTION_TRACE,"for additional output allowed trace"));
        options.addOption(new Option(OPTION_DEBUG,true,"debugging SSL/TLS connections"));

        options.addOption(Option.builder(OPTION_VIEWER).desc("show content of of user/system cache").build());
        options.addOption(Option.builder(OPTION_UNINSTALL).desc("remove the application(s) from the cache").optionalArg(true).build());
        options.addOption(Option.builder(OPTION_IMPORT).desc("import the application to the cache").build());
        options.addOption(Option.builder(OPTION_SILENT).desc("run silently(with no user interface)").build());
        options.addOption(Option.builder(OPTION_OFFLINE).desc("use the cached files, fetch only missing ones").build());
        return options;
    }

    /**
     * Always exits after printing, so any caller, including run when no file is given, never
     * continues past this call.
     */
    private static void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setSyntaxPrefix("Usage: ");
        formatter.printHelp("EgjeWebStart [options] <egje file>", createOptions());
        System.exit(0);
    }

    /**
     * trace only changes which log4j file is loaded, so it has no effect unless verbose is also
     * given. offline sets NEVER as the default update policy before run creates any file.
     */
    public static void main(String[] argsIn) {
        CommandLine cmdLine = parseCmdLine(argsIn);
        if (cmdLine.hasOption(OPTION_VERBOSE)) {
            JNLPRuntime.setDebug(true);
            configureInfoLog4j(cmdLine.hasOption(OPTION_TRACE));
        }
        if (cmdLine.hasOption(OPTION_OFFLINE)) {
            JNLPRuntime.setDefaultUpdatePolicy(UpdatePolicy.NEVER);
        }
        run(cmdLine);
    }

    private static void configureInfoLog4j(boolean trace) {
        // The file is looked up on the classpath through Boot's class loader, not on disk.
        String log4jFileName = trace ? "log4j2_trace.xml" : "log4j2_info.xml";
        
        try (
    		InputStream inputStream = Boot.class.getClassLoader().getResourceAsStream(log4jFileName);
    	) {
            // A missing resource is only logged, and the current log4j setup stays as it was.
            if (inputStream == null) {
            	logger.error("{} not found", log4jFileName);
                return;
            }
            ConfigurationSource source = new ConfigurationSource(inputStream);
            ((LoggerContext) LogManager.getContext(false)).initialize(); // reset log4j
            LoggerContext loggerCtx = Configurator.initialize(null, source);  // re-init log4j
            LoggerContext bootLoggerCtx = ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(Boot.class)).getContext();
            // If Boot's logger is bound to a different context than the new one, the new
            // configuration is copied into it, so this class's logger follows the loaded file.
            if (!Objects.equals(loggerCtx, bootLoggerCtx)) {  
                bootLoggerCtx.setConfiguration(loggerCtx.getConfiguration());
            }
            // Routes the proxy utility's log output into Boot's logger, mapping each of its levels
            // to the matching log4j level.
            com.github.markusbernhardt.proxy.util.Logger.setBackend((clazz, loglevel, msg, params) -> {
                // Params are substituted in MessageFormat style; for example, "{0} found" with the
                // param x becomes "x found".
                msg = MessageFormat.format(msg, params);
                switch (loglevel) {
                    case DEBUG:
                    	logger.debug(msg); break;
                    case INFO:
                    	logger.info(msg); break;
                    case WARNING:
                    	logger.warn(msg); break;
                    case ERROR:
                    	logger.error(msg); break;
                    case TRACE:
                    	logger.trace(msg); break;
                }
            });
        } catch (IOException e) {
        	logger.error(e);
        }
    }

    /**
     * launching records whether the fork step was reached, so the error dialog can choose between
     * the launch and update messages. The finally block hides the dialog and, when import was
     * requested, exits the JVM whenever control gets there.
     */
    static void run(CommandLine cmdLine) {
        boolean silent = true;
        JNLPFile file = null;
        boolean launching = false;
        StatusDlg dlg = null;
        try {
            // The default base dir is set first, so the cache clear and the first createFile both
            // work on the user cache.
            JNLPRuntime.setBaseDir(getBaseDir());
            // cc wipes the base directory before anything else, and the run then continues with
            // the other options.
            if (cmdLine.hasOption(OPTION_CLEAR_CACHE)) {
                uninstallAll();
            }
            // uninstall and viewer imply silent mode, so those modes show no dialog and the
            // runtime is set headless.
            silent = cmdLine.hasOption(OPTION_SILENT) || cmdLine.hasOption(OPTION_UNINSTALL) || cmdLine.hasOption(OPTION_VIEWER);
            if (!silent) {
                dlg = new StatusDlg();
                dlg.showProgress(Messages.str("statusDownloading"));
                dlg.setTitle(Messages.str("statusStartingTitle")+" - Egje Web Start "+StatusDlg.getImplVersion());
                // dlg is assigned more than once, so it is not effectively final and cannot be
                // captured by the lambda; this final copy is captured instead.
                StatusDlg lDlg = dlg;
                SwingUtilities.invokeLater(()->lDlg.setVisible(true));
                JNLPRuntime.setDefaultDownloadIndicator(new SimpleDownloadIndicator(dlg));
            } else {
                JNLPRuntime.setHeadless(true);
            }

            boolean usingSystemCache=false;

            file = createFile(cmdLine);

            if (file!=null) { // check if we should use/install to the system cache. Will
                // throw exception if system cache requested but bad values
                String systemCacheLocation = file.getInformation().getSystemCacheLocation();

                // A non-empty system cache location must already exist on disk; otherwise a
                // LaunchException is thrown and goes through the normal error path.
                if (systemCacheLocation!=null && systemCacheLocation.length()>0) {
                    if (!new File(systemCacheLocation).exists()) {
                        String msg = MessageFormat.format(R("LSystemCacheError"), systemCacheLocation);
                        throw new LaunchException(file, null, R("LSFatal"),
                                                  R("LCLaunching"), msg, msg);
                    }
                    usingSystemCache=true;
                    JNLPRuntime.setBaseDir(new File(systemCacheLocation));

                    //reset since jnlpFile was already create using the normal cache
                    Resource.clearResources();

                    // The file is parsed a second time, after the base dir switch and the resource
                    // reset, so it is read against the system cache.
                    file = createFile(cmdLine);
                }
            }

            if (JNLPRuntime.isDebug())
                System.out.println("Base dir:"+JNLPRuntime.getBaseDir());


            // Runs only after the base dir is final, so a switch to the system cache is already in
            // place.
            JNLPRuntime.initialize();

            // viewer exits here, after initialization, so it never launches or uninstalls even
            // when a file is given.
            if (cmdLine.hasOption(OPTION_VIEWER)) {
                viewCache();
                System.exit(0);
            }
            
            // uninstall without a file argument clears the whole cache; with a file, only that
            // application is uninstalled in the branch below.
            if (cmdLine.hasOption(OPTION_UNINSTALL) && cmdLine.getArgList().isEmpty()) {
                uninstallAll();
                System.exit(0);
            } else if (file==null) {
                printHelp();
            } else {
                Launcher launcher = new Launcher();
                if (cmdLine.hasOption(OPTION_UNINSTALL)) {
                    launcher.doUninstall(file);
                } else {
                    // Launching from a system cache without import makes the cache read-only; an
                    // import keeps it writable so its files can be stored there.
                    if (!cmdLine.hasOption(OPTION_IMPORT) && usingSystemCache) {
                        //we are using the system cache, and are not doing uninstall or import

                        JNLPRuntime.setCacheReadOnly(true);
                    }

                    // Icons are created and the files imported in every case except uninstall;
                    // with -import the work stops here, otherwise the application is launched
                    // through a fork.
                    launcher.createIcons(file);
                    launcher.doImport(dlg, file);
                    if (!cmdLine.hasOption(OPTION_IMPORT)) {
                        launching=true;

                        //jnlpFile is launched outside (through fork) of JVM so
                        // this thread is not needed
                        launcher.launchViaFork(file);
                    }
                }
            }
        } catch (Exception ex) {
            // Silent runs always log the exception here because no dialog will show it; non-silent
            // runs log it here only in debug mode.
            if (JNLPRuntime.isDebug()||silent) {
                logger.error(ex);
            }

            if (!silent) {
                fatalErrorDlg(launching, file, ex);
            }
            return;
        } finally {
            if (dlg!=null) {
                dlg.setVisible(false);
            }
            if (cmdLine.hasOption(OPTION_IMPORT)) {
                System.exit(0);
            }
        }
    }

    /**
     * Uninstall all cached items and shortcuts
     *
     * This method traverses trough all *.egje files and reads name of related
     * shortcuts(desktop,...) then shortcuts are deleted and after that the caches
     * base directory is wiped out
     */
    private static void uninstallAll() {
        try {
            // Shortcut files whose delete fails are left in place, because the result of delete is
            // not checked. An IOException raised in this loop skips the directory deletion, and
            // any IOException is only printed to stderr.
            for (File jnlpFile: FileUtils.listFiles(JNLPRuntime.getBaseDir(), new String[]{"egje"}, true)) {
                CacheEntry entry = new CacheEntry(jnlpFile);
                for (String shortcut: entry.getShortcutLocations()) {
                    File f = new File(shortcut);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            FileUtils.deleteDirectory(JNLPRuntime.getBaseDir());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * show content of application cache
     */
    private static void viewCache() {
        // Each .info file under the base dir is read as properties and its url is sorted into
        // applications (.egje), jars (.jar) or other resources. Files without a url are skipped
        // and unreadable ones are logged. The groups print in the order applications, resources,
        // jars, each only when it is non-empty.
        Collection<File> listFiles = FileUtils.listFiles(JNLPRuntime.getBaseDir(), new String[]{"info"}, true);

        Properties p = new Properties();

        List<String> applications = new ArrayList<>();
        List<String> jars = new ArrayList<>();
        List<String> resources = new ArrayList<>();
        for (File item : listFiles) {
            // One Properties object is reused across files, so it is cleared first to stop a
            // previous file's url from being read for a file that has none.
            p.clear();
            try (InputStream in = new BufferedInputStream(new FileInputStream(item));) {
                p.load(in);
                String url = p.getProperty("url");
                if (url != null) {
                    if (url.endsWith(".egje")) {
                        applications.add(url);
                    } else if (url.endsWith(".jar")) {
                        jars.add(url);
                    } else {
                        resources.add(url);
                    }
                }
            } catch (IOException e) {
            	logger.error(e);
            }
        }
        System.out.println("Location: " + JNLPRuntime.getBaseDir() + "\n");
        if (!applications.isEmpty()) {
            System.out.println("Applications");
            System.out.println("-------------");
            System.out.println(String.join("\n", applications));
            System.out.println();
        }
        if (!resources.isEmpty()) {
            System.out.println("Resources");
            System.out.println("---------");
            System.out.println(String.join("\n", resources));
            System.out.println();
        }
        if (jars.size() > 0) {
            System.out.println("Jars");
            System.out.println("----");
            System.out.println(String.join("\n", jars));
            System.out.println();
        }
        if (applications.size() == 0 && resources.size() == 0 && jars.size() == 0) {
            System.out.println("Cache is empty");
        }
    }

    /**
     * Returns exception stacktrace as string. Help method in generating error message
     * dialog exception informations.
     */
    public static String getExceptionStackTraceString(Throwable e) {
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w);
        e.printStackTrace(pw);
        // Closing flushes the PrintWriter into the StringWriter before its text is read.
        pw.close();

        return w.toString();
    }

    /**
     * Shows the status message, the exception text, the file's text (empty when there is no file)
     * and the stack trace in a new StatusDlg. Errors while building the dialog are only logged,
     * and the method still logs the original exception and exits with status 1.
     */
    private static void fatalErrorDlg(boolean launching, JNLPFile file, Exception ex) {
        try {
            StatusDlg dlg = new StatusDlg();

            String statusMsg;
            // A LaunchException is shown with its own message; other exceptions get a generic text
            // chosen by launching.
            if (ex instanceof LaunchException) {
                statusMsg = ex.getMessage();
            } else {
                // launching true means the app was already handed to the fork, so the failure
                // counts as a launch failure.
                statusMsg = Messages.str((launching)?"cannotLaunchTheApp":"cannotUpdateTheApp");
            }

            dlg.showError(statusMsg,
                          ex.toString(),
                          file == null ? "" : file.getText(),
                          getExceptionStackTraceString(ex));
            dlg.setVisible(true);
            dlg.dispose();
        } catch (Exception e) {
            logger.error(e);
        }

		logger.error(ex);
        System.exit(1);
    }

    /**
     * Only the first non-option argument is used and any further ones are ignored; with no
     * arguments it returns null, which run treats as no file given.
     */
    private static JNLPFile createFile(CommandLine cmdLine) throws netx.jnlp.ParseException, MalformedURLException, IOException, LaunchException {
        List<String> argList = cmdLine.getArgList();
        if (argList.isEmpty()) {
            return null;
        } else {
            return createFile(argList.get(0));
        }
    }

    /**
     * An existing file outside the cache becomes a file URL. A file inside the cache is redirected
     * to the url recorded in its .info companion. Anything not found on disk is parsed as a URL,
     * and a malformed string throws MalformedURLException. Backslashes are replaced with slashes
     * only for the existence check; the .info path and the URL use the location as given.
     */
    private static JNLPFile createFile(String location) throws IOException, FileNotFoundException, netx.jnlp.ParseException, MalformedURLException, LaunchException {

        if (JNLPRuntime.isDebug())
            System.out.println(R("BFileLoc")+": "+location);

        URL url = null;

        //This means if the file exists in current directory right next to
        //javaws it would be loaded even if users sudo opened some other file.
        //But I guess it is better than to default using
        //System.getProperty("user.dir") (which doesn't work when
        //changing the working directory in forked mode)
        File file = new File(location.replace('\\','/'));

        if (file.exists()) {
            boolean insideCache = CacheUtil.isInsideCache(file);

            // A cached copy is never loaded directly. When its .info records a url, the method
            // calls itself on that url, so the file is fetched from its source again.
            if (insideCache) {

                File infoFile = new File(location+".info");

                if (infoFile.exists()) {
                    Properties p = new Properties();
                    try (FileInputStream in = new FileInputStream(infoFile)) {
                        p.load(in);
                    }

                    String origUrl = p.getProperty("url");
                    if (origUrl!=null && !origUrl.isEmpty()) {

                        //TODO: do the stuff described below

                        //probably the following is what should really
                        //happen here:

                        //- make a copy of this file someplace else so it is not
                        //deleted once we create it from the url
                        //instead of just loading it directly

                        //- after that during the createFile just make a simple
                        //copy into our cache directory

                        //- finally delete this copy that is in some temp directory

                        return createFile(origUrl);
                    }

                    // With no url in the .info file, the cached copy cannot be traced to a source,
                    // so it is deleted; a failed delete is only logged.
                    try {
                    	Files.delete(file.toPath());
                    } catch(IOException ex) {
                    	logger.error(ex);
                    }
                    
                }
                // Reached when the .info file is missing or has no url.
                throw new LaunchException(R("RCacheShortcutInvalid"));
            } else {
                url=file.toURI().toURL();
            }
        } else {
            url = new URL(location);
        }

        return new JNLPFile(url, true);

    }
    
    /**
     * Throws a LaunchException when the runtime reports no default base dir; run handles it
     * through its normal error path.
     */
    private static File getBaseDir() throws LaunchException {
        File basedir = JNLPRuntime.getDefaultBaseDir();
        if (basedir==null) throw new LaunchException(R("BNoBase"));
        return basedir;
    }
}
