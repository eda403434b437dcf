/*
 * Compiles JSP pages with Apache Jasper's JspC while steering all output into a "fail" directory
 * first, then moving only the outputs of pages that compiled into the real output directory. An
 * optional UTF-8 argument file is rewritten into JspC arguments, and scanFiles records statically
 * included pages. processFile compiles each page, queues its generated Java, DOM, class, smap and
 * nested class files in moveSucc on success, and mines compiler messages for missing classes on
 * failure. main then moves the queued files, writes the filename mapping and included-file lists,
 * prunes empty directories, prints statistics and chooses the process exit code.
 */
package com.drarinex.jasperwrapper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jasper.JasperException;
import org.apache.jasper.JspC;
import org.apache.jasper.compiler.Localizer;

/**
 * Subclass of JspC whose overrides and static state let main track per-file success and relocate
 * outputs; processFile relies on the lastGenerated* lists and lastJspPaths being filled for each
 * page, and main relies on failJspDir and javaOutputDir being set before the relocation step.
 */
public class JasperWrapper extends JspC {
    /* optional arg -skip-java-compilation */
    public static boolean compile_java = true;

    // Apache Jasper has no JSP error-recovery mode, so this stays off.
    public boolean enableJspErrorRecovery = false;

    // Treated as a development environment, so compile errors in the
    // generated servlets do not abort the whole run.
    public boolean getDevelopment() {
        // Always true whatever the arguments, so JspC runs in development mode for every
        // invocation.
        return true;
    }

    /**
     * Exit code used when every page was attempted but at least one failed, including statically
     * included pages that failed on their own.
     */
    protected static final int RECOVERABLE_DIE_LEVEL = 2;
    /**
     * Exit code for failures outside per-file compilation: argument parsing, construction, or
     * unexpected exceptions while running or reporting.
     */
    protected static final int NON_RECOVERABLE_DIE_LEVEL = 4;

    /**
     * One entry of the filename mapping: destination Java path, destination DOM path (empty string
     * when none existed) and the JSP path. equals and hashCode are not overridden, so
     * filename_mapping keeps every instance separately.
     */
    public static class GeneratedFileSet {
        public String javaFile;
        public String domFile;

        public String jspFile;
    }

    /**
     * Prefix for messages on stdout that should stand out in the build output.
     */
    public static String yell = "[ATTENTION] ";
    /**
     * Final destination root; taken from -d in the argument file, or from JspC's scratch directory
     * in main when no -faildir was given.
     */
    public static String javaOutputDir = null;
    /**
     * Directory JspC actually writes into, since -faildir is forwarded to JspC as its -d;
     * successful outputs are later relativized against it.
     */
    public static String failJspDir = null;
    /**
     * Opened in append mode with auto-flush by -cov-dir; stays null until then, so early messages
     * go to stdout.
     */
    public static PrintWriter jspDebugLog = null;

    /**
     * Writes to the debug log when it is open; otherwise prefixes the message so it stands out on
     * stdout.
     */
    private static void logJspDebug(String msg) {
        if (jspDebugLog != null) {
            jspDebugLog.println(msg);
        } else {
            // If we encounter errors before the JSP debug log was opened,
            // print the message to stdout.
            System.out.println(yell + "ERROR:" + msg);
        }
    }

    /**
     * With the log open the full stack trace is kept; without it only the message and cause reach
     * stdout.
     */
    private static void logJspDebug(Throwable t) {
        if (jspDebugLog != null) {
            t.printStackTrace(jspDebugLog);
            jspDebugLog.println();
        } else {
            // If we encounter exceptions before the JSP debug log was opened,
            // print the exception message to stdout.
            System.out.println(yell + "ERROR: " + t.getMessage());
            if (t.getCause() != null)
                System.out.println(yell + "ERROR: " + t.getCause());
        }
    }

    /**
     * Builds one line of the form "New Jasper Wrapper invocation: arg1 arg2", framed by blank
     * lines so separate runs appended to the same log are easy to tell apart.
     */
    private static void logJasperWrapperInvocation(String[] args) {
        StringBuilder b = new StringBuilder();
        b.append("New Jasper Wrapper invocation:");
        for (String s : args) {
            b.append(" ");
            b.append(s);
        }
        logJspDebug("");
        logJspDebug(b.toString());
        logJspDebug("");
    }

    /**
     * True once any page has failed; main turns it into exit code RECOVERABLE_DIE_LEVEL.
     */
    public boolean getExecuteFailed() {
        return executeFailed;
    }

    private boolean executeFailed = false;

    /**
     * Incremented once per processFile call; computeStats later subtracts nIncludedFileFailures so
     * failed include-only pages do not count against the success rate.
     */
    private int nProcessed = 0;
    private int nProcessedSuccessfully = 0;
    private int nIncludedFileFailures = 0;
    /**
     * Paths of statically included pages collected by preprocessFile; a page that fails and
     * appears here is reported as an included-file failure rather than a real error.
     */
    HashSet<String> includedFiles = new HashSet<String>();

    /*
     * Missing classes that might avoid compilation errors. Maps class
     * names to the number of Java files in which they are used where compilation
     * failed.
     *
     * Example:
     *   javax.servlet.RequestDispatcher -> 14  (14 files failed due to symbol
     *                                           javax.servlet.RequestDispatcher)
     */
    private SortedMap<String, Integer> missingClasses = new TreeMap<String, Integer>();

    /**
     * Keyed by forward-slash paths; writeIncludedFiles normalizes backslashes before looking up
     * and writes only the values it finds.
     */
    public static Map<String, String> jspFileNamesMap = new HashMap<String, String>();
    /**
     * Static so the mapping written by main covers every successful page of the run.
     */
    public static HashSet<GeneratedFileSet> filename_mapping = new HashSet<GeneratedFileSet>();

    /**
     * Four parallel lists indexed together: processFile walks index i over lastJspPaths and reads
     * the same index from the other three, so each must hold at least as many entries; all are
     * cleared after every page.
     */
    public static ArrayList<String> lastGeneratedJavaServletFiles = new ArrayList<String>();
    public static ArrayList<String> lastGeneratedDomServletFiles = new ArrayList<String>();
    public static ArrayList<String> lastGeneratedClassFiles = new ArrayList<String>();
    public static ArrayList<String> lastJspPaths = new ArrayList<String>();

    /**
     * Set to false before compiling and to true only after super.processFile returns, so a page
     * that throws stays false.
     */
    private SortedMap<String, Boolean> cmplSuccMap = new TreeMap<String, Boolean>();

    // Successfully compiled outputs (including nested class files) that are
    // moved from failJspDir to javaOutputDir at the end.
    public Set<Path> moveSucc = new LinkedHashSet<Path>();

    /**
     * Sticky flag: once set, checkOutOfFiles stops probing and beforeExit prints the open-files
     * hint.
     */
    private static boolean outOfFiles = false;

    /**
     * Set by -cov-dir; while null, neither the open-files probe nor the debug log is used.
     */
    private static String covDir = null;

    /**
     * Probes for file-descriptor exhaustion by creating and deleting a scratch file in covDir;
     * only a FileNotFoundException on open sets the flag, and close or delete errors are ignored.
     */
    private static void checkOutOfFiles() {
        if (covDir != null && !outOfFiles) {
            String outOfFilesFilename = covDir + File.separator + "test-out-of-files.txt";
            File f = new File(outOfFilesFilename);
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(f, false);
            }
            catch (FileNotFoundException e) {
                outOfFiles = true;
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    }
                    catch (IOException e) { }
                    try {
                        Files.delete(f.toPath());
                    }
                    catch (Exception e) { }
                }
            }
        }
    }

    private static void logOutOfFiles() {
        if (outOfFiles) {
            String outOfFilesMsg = "ERROR: JSP compilation was unable to open a file. If the error messages in the log file say that too many files are open, then try increasing the per process limit on the number of open files or removing unnecessary jars from the classpath.";
            System.out.println(yell + outOfFilesMsg);
            logJspDebug(outOfFilesMsg);
        }
    }

    @Override
    public String getCompilerClassName() {
        // JspC loads its Java compiler by this class name, so changing the string changes which
        // compiler every page uses.
        return "com.drarinex.jasperwrapper.JasperWrapperCompiler";
    }


    /**
     * Writes three lines per entry (java, dom, jsp); readers must consume them in groups of three,
     * and since filename_mapping is a HashSet the order of groups is unspecified. The dom line may
     * be empty.
     */
    public static void writeFilenameMapping(String filenameMappingPath) throws Exception {
        PrintWriter writer = null;

        try {
            // Opened without append, so each run replaces the previous mapping file.
            writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filenameMappingPath, false)), "UTF-8"), true);

            Iterator<GeneratedFileSet> it = filename_mapping.iterator();
            while(it.hasNext()){
                GeneratedFileSet file_triplet = it.next();
                writer.println(file_triplet.javaFile);
                writer.println(file_triplet.domFile);
                writer.println(file_triplet.jspFile);
            }
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static void writeIncludedFiles(String includedFilesPath, HashSet<String> includedFiles) throws Exception {
        PrintWriter writer = null;

        try {
            writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(includedFilesPath, false)), "UTF-8"), true);

            for (String s : includedFiles) {
                // Backslashes are turned into slashes before the lookup, so "\a\b.jsp" and
                // "/a/b.jsp" both find the key "/a/b.jsp".
                String filename = jspFileNamesMap.get(s.replace('\\', '/'));
                if (filename != null) {
                    writer.println(filename);
                }
            }
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }


    /*
     * Recursively deletes empty directories below and including the specified path
     * (a directory that only contains empty directories becomes empty and is deleted too).
     */
    protected static void deleteEmptyDirs(Path directory) {

        File dir = directory.toFile();

        if (dir.exists() && dir.isDirectory()) {

            File[] list = dir.listFiles();
            if (list != null) {
                for (File file : list) {
                    deleteEmptyDirs(file.toPath());
                }
            }
            // Listed again after recursing because children may have been deleted, which can leave
            // this directory empty; plain files fail the isDirectory check and are never removed.
            list = dir.listFiles();
            if (list != null) {
                if (list.length == 0) {
                    // The result of delete is not checked; a directory that cannot be removed is
                    // left in place without notice.
                    dir.delete();
                }
            }
        }
    }

    // Catches errors like: Only a type can be imported. some.pkg.SomeClass resolves to a package
    private final Pattern missingImportRegex = Pattern.compile("Only a type can be imported\\. (\\S+)\\.([^\\.\\s\\*]+) ");

    /**
     * Group 2 cannot contain dots, so group 1 takes everything before the last dot: "Only a type
     * can be imported. com.foo.Bar resolves" yields Bar mapped to com.foo. The trailing space in
     * the pattern means a name at the very end of the message is not matched.
     */
    private SortedMap<String, String> getMissingImports(String msg) {
        // Map from class names to package names
        SortedMap<String, String> missing = new TreeMap<String, String>();

        if (msg != null) {
            Matcher m = missingImportRegex.matcher(msg);

            while (m.find()) {
                String pkg = m.group(1);
                String cls = m.group(2);
                // If there are two missing imports with the same class name but
                // different package names, we will miss one of them, but it is not
                // straightforward to record both since we use the class name as a
                // key, and package names cannot be used as keys due to non-uniqueness.
                // We will live with this possible but edge case which would involve
                // such duplicates.
                missing.put(cls, pkg);
            }
        }

        return missing;
    }

    // Catches errors like: MenuItem cannot be resolved to a type
    private final Pattern cannotBeResolvedToATypeRegex = Pattern.compile("(\\S+) cannot be resolved to a type");

    /**
     * For "MenuItem cannot be resolved to a type" the set gets MenuItem; a TreeSet removes repeats
     * and keeps names sorted.
     */
    private Set<String> getCannotBeResolvedToAType(String msg) {

        Set<String> missing = new TreeSet<String>();

        if (msg != null) {
            Matcher m = cannotBeResolvedToATypeRegex.matcher(msg);

            while (m.find()) {
                String name = m.group(1);
                missing.add(name);
            }
        }

        return missing;
    }

    // Catches errors like: JsonUtils cannot be resolved
    private final Pattern cannotBeResolvedRegex = Pattern.compile("(\\S+) cannot be resolved");

    /**
     * This pattern also matches every "cannot be resolved to a type" line, so its result is a
     * superset of getCannotBeResolvedToAType's names.
     */
    private Set<String> getCannotBeResolved(String msg) {

        Set<String> missing = new TreeSet<String>();

        if (msg != null) {
            Matcher m = cannotBeResolvedRegex.matcher(msg);

            while (m.find()) {
                String name = m.group(1);
                missing.add(name);
            }
        }

        return missing;
    }

    private final Pattern firstPackageRegex = Pattern.compile("^([^\\.]+)(\\.\\S+)?$");

    /**
     * Returns the part before the first dot: "a.b.C" gives "a" and "Foo" gives "Foo"; returns null
     * when nothing matches, such as a name that starts with a dot.
     */
    private String getFirstPackage(String pkg) {
        String first = null;

        Matcher m = firstPackageRegex.matcher(pkg);
        if (m.find()) {
            first = m.group(1);
        }

        return first;
    }

    /**
     * Merges the three extractors: for "Bar cannot be resolved" plus an import error for
     * com.foo.Bar, the first segment "Bar" hits the import map and "com.foo.Bar" is added;
     * "MenuItem cannot be resolved to a type" has no import entry and is added as "MenuItem".
     * Names found only by the plain "cannot be resolved" pattern are dropped.
     */
    private Set<String> getMissingClasses(String err) {
        // Use a set because a single class can and will appear multiple times
        SortedSet<String> missingClasses = new TreeSet<String>();

        if (err == null) {
            return missingClasses;
        }

        SortedMap<String, String> missingImports = getMissingImports(err);
        Set<String> cannotBeResolvedToAType = getCannotBeResolvedToAType(err);


        for (String name : getCannotBeResolved(err)) {
           String pkg = getFirstPackage(name);
           // Only checked when the JVM runs with assertions enabled; otherwise a null key simply
           // goes to the TreeMap lookup.
           assert pkg != null;
           String imported = missingImports.get(pkg);
           if (imported != null) {
              missingClasses.add(imported + "." + pkg);
           } else if (cannotBeResolvedToAType.contains(name)) {
                missingClasses.add(name);
            }
        }

        return missingClasses;
    }

    /**
     * Wraps JspC's per-page compile so one failing page never stops the run; every outcome is
     * logged, ticker lines are printed for progress parsing, and the shared lists are cleared at
     * the end either way.
     */
    @Override
    protected void processFile(String s)
        throws JasperException
    {
        try {
            nProcessed++;
            cmplSuccMap.put(s, false);
            super.processFile(s);
            cmplSuccMap.put(s, true);
            logJspDebug("* Processing " + s + " OK");

            System.out.print("* Processing " + s + " OK ");
            System.out.println("");
            System.out.println("[jsp_ticker_jsp_file_success:" + s + "]");

            // Both bases are made absolute and normalized so they can be relativized against the
            // absolute file paths recorded below; failJspDir and javaOutputDir must be non-null
            // here.
            Path failJspBasePath = Paths.get(failJspDir).toAbsolutePath().normalize();
            Path javaOutputBasePath = Paths.get(javaOutputDir).toAbsolutePath().normalize();
            for (int i = 0; i < lastJspPaths.size(); i++) {
                File f = new File(lastGeneratedJavaServletFiles.get(i));
                GeneratedFileSet file_triplet = new GeneratedFileSet();
                if (f.exists()) {
                    Path failJspBaseRelativePath = failJspBasePath.relativize(f.toPath());
                    // Only computes where the file will end up for the mapping; the actual move
                    // happens in main, using the same relativize-and-resolve so the mapping and
                    // the moved file agree.
                    Path fileDestinationPath = javaOutputBasePath.resolve(failJspBaseRelativePath);

                    // Stored as absolute paths because main relativizes them against an absolute
                    // fail base.
                    moveSucc.add(f.toPath().toAbsolutePath());

                    file_triplet.javaFile = fileDestinationPath.toString();
                    // Defaults to an empty string so the mapping always has three lines per entry
                    // even without a DOM file.
                    file_triplet.domFile = "";
                    f = new File(lastGeneratedDomServletFiles.get(i));
                    if (f.exists()) {
                        Path failJspBaseRelativeDomPath = failJspBasePath.relativize(f.toPath());
                        Path domFileDestinationPath = javaOutputBasePath.resolve(failJspBaseRelativeDomPath);

                        moveSucc.add(f.toPath().toAbsolutePath());

                        file_triplet.domFile = domFileDestinationPath.toString();
                    }

                    file_triplet.jspFile = lastJspPaths.get(i);
                    filename_mapping.add(file_triplet);
                }

                // Class files are queued independently of the Java file, so a class can be moved
                // even when no Java file of the same index exists.
                f = new File(lastGeneratedClassFiles.get(i));
                Path failJspBaseRelativeClassPath = null;
                if (f.exists()) {
                    failJspBaseRelativeClassPath = failJspBasePath.relativize(f.toPath());

                    moveSucc.add(f.toPath().toAbsolutePath());
                }

                File smapFile = new File(lastGeneratedClassFiles.get(i) + ".smap");
                if (smapFile.exists()) {
                    moveSucc.add(smapFile.toPath().toAbsolutePath());
                }

                if (failJspBaseRelativeClassPath != null) {
                    // class name without the ".class" extension
                    final String name = f.toPath().getFileName().toString().substring(0, f.toPath().getFileName().toString().length() - 6);
                    final Path dirPath = f.toPath().getParent();
                    final FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File dir, String fileName) {
                            // Accepts names such as "Foo_jsp$1.class"; any file name containing
                            // both a '$' and the base name passes, not only exact nested-class
                            // names.
                            return fileName.contains("$") && fileName.contains(name);
                        }
                    };

                    // also collect the nested class files for moving
                    String[] nestedClassFiles = dirPath.toFile().list(filter);
                    if (nestedClassFiles != null) {
                        for (String nestedClassFile : nestedClassFiles) {
                            moveSucc.add(dirPath.resolve(nestedClassFile).toAbsolutePath());
                        }
                    }
                }
            }

            nProcessedSuccessfully += 1;
        } catch (Throwable e) {
            // Pages recorded as static includes are expected to fail on their own, so they get the
            // success ticker and are counted separately instead of as errors.
            if (includedFiles.contains(s)) {
                logJspDebug("* Processing " + s + " FAILED (Included file)");
            } else {
                logJspDebug("* Processing " + s + " FAILED");
            }
            logJspDebug(e);

            System.out.print("* Processing " + s + " FAILED ");
            checkOutOfFiles();
            if (includedFiles.contains(s)) {
                System.out.print(" (Included file)");
                System.out.println("");
                System.out.println("[jsp_ticker_jsp_file_success:" + s + "]");

                nIncludedFileFailures += 1;
            } else {
                System.out.println("");
                System.out.println("[jsp_ticker_jsp_file_error:" + s + "]");
            }

            String msg = e.getMessage();
            if (msg == null) {
                msg = e.toString();
            }
            // Drops everything from "Stacktrace:" on, so only the compiler message itself is
            // logged.
            int where = msg.indexOf("Stacktrace:");
            if (where >= 0) {
                msg = msg.substring(0, where);
            }

            // Uses the raw message rather than the trimmed one; getMissingClasses returns an empty
            // set for null.
            for (final String missing : getMissingClasses(e.getMessage())) {
                System.out.println("*   missing class: " + missing);
                // Count the number of files that each missing class
                // prevented from compiling
                Integer count = missingClasses.get(missing);
                if (count == null) {
                    // Starts each class at 1 and adds 1 for every failed page that lacks it, so
                    // the count is the number of pages affected, not the number of error lines.
                    missingClasses.put(missing, new Integer(1));
                } else {
                    missingClasses.remove(missing);
                    missingClasses.put(missing, new Integer(count.intValue() + 1));
                }
            }

            log("Exception while building " + s + ": " + msg);
            if (e.getCause() != null) {
                log("Cause: " + e.getCause());
            }
            // Don't die immediately: process the whole set of files,
            // and only die at the end.
            log("Skipping file " + s);
            // Set for included-file failures too, so main still exits with RECOVERABLE_DIE_LEVEL
            // after such a page fails.
            executeFailed = true;
        }
        // Runs after both success and failure, so the next page starts with empty lists and
        // indices never mix pages.
        lastGeneratedJavaServletFiles.clear();
        lastGeneratedDomServletFiles.clear();
        lastGeneratedClassFiles.clear();
        lastJspPaths.clear();
    }

    public static String [] filterArgumentFile(String[] args) throws JasperException
    {
        if ((args.length != 1) || !args[0].startsWith("@utf8@")) {
            logJasperWrapperInvocation(args);
            return args;
        }

        List<String> resultArgs = new ArrayList<String>();
 
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(args[0].substring(6)));
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
            String thisLine = br.readLine();

            while (thisLine != null) {
                if (thisLine.equals("-d")) {
                    // The -d value is kept for the final move but not forwarded, so JspC never
                    // writes there directly.
                    javaOutputDir = br.readLine();
                    thisLine = br.readLine();
                } else if (thisLine.equals("-faildir")) {
                    // -faildir is rewritten as "-d <faildir>", which makes JspC write every output
                    // into the fail directory; the directory is created first, and an IOException
                    // ends parsing.
                    failJspDir = br.readLine();
                    resultArgs.add("-d");
                    File faildir = new File(failJspDir);
                    if (!faildir.isDirectory()) {
                        boolean createdFaildir = faildir.mkdirs();
                        if (!createdFaildir) {
                            throw new IOException("Unable to create faildir: " + failJspDir);
                        }
                    }
                    resultArgs.add(failJspDir);
                    thisLine = br.readLine();
                } else if (thisLine.equals("-skip-java-compilation")) {
                    compile_java = false;
                    thisLine = br.readLine();
                } else if (thisLine.equals("-cov-dir")) {
                    // A -cov-dir on the last line reads null, which also ends the loop.
                    thisLine = br.readLine();
                    if (thisLine != null) {
                        covDir = thisLine;

                        // A later -cov-dir replaces any log opened by an earlier one.
                        if (jspDebugLog != null) {
                            jspDebugLog.close();
                            jspDebugLog = null;
                        }

                        String jspDebugLogPath = covDir + File.separator + "jsp-debug-log.txt";

                        try {
                            jspDebugLog = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(jspDebugLogPath, true)), "UTF-8"), true);
                        } catch (IOException e) {
                            // If the log cannot be opened it stays null, so this message and later
                            // ones go to stdout.
                            logJspDebug("Error creating file " + jspDebugLogPath);
                        }
                        thisLine = br.readLine();
                    }
                } else {
                    resultArgs.add(thisLine);
                    thisLine = br.readLine();
                }
            }

            String[] argvNoNull = resultArgs.toArray(new String[resultArgs.size()]);

            logJasperWrapperInvocation(argvNoNull);
            return argvNoNull;
        } catch (IOException e) {
            // I/O errors, including a missing argument file or faildir creation failure, surface
            // as JasperException, which main treats as non-recoverable.
            throw new JasperException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Matches directives written as <%@ include file="header.jspf" %>; spaces around "=" are not
     * allowed by this pattern.
     */
    private final Pattern includeRegex = Pattern.compile("<%@\\s*include\\s*file=\\\"([^\\\"]*)\\\"\\s*%>");

    /**
     * Reads the page line by line and records each static include target in includedFiles. For
     * page /root/a/b.jsp with uriRoot /root and include "c.jsp", the parent "/root/a/" plus
     * "c.jsp" is relativized to "a/c.jsp" and stored as "/a/c.jsp"; targets starting with a
     * separator are stored as written.
     */
    protected void preprocessFile(java.io.File file) {
        BufferedReader reader = null;
        String line = null;
        int lineNumber = 1;

        try {
            reader = new BufferedReader(new FileReader(file));
            while ( (line = reader.readLine()) != null ) {
                // Errors are caught per line so one bad directive does not stop scanning the rest
                // of the page.
                try {
                    Matcher m = includeRegex.matcher(line);

                    // Record statically included files
                    while (m.find()) {
                        String match = m.group(1);
                        logJspDebug("Static include: " + match + " included by " + file);
                        if (match.charAt(0) != '/' && match.charAt(0) != File.separatorChar) {
                            String parentDirPath = file.getPath().substring(0, file.getPath().lastIndexOf(File.separatorChar) + 1);
                            includedFiles.add(File.separatorChar + Paths.get(uriRoot).relativize(Paths.get(parentDirPath + match).normalize()).toString());
                        } else {
                            includedFiles.add(Paths.get(match).toString());
                        }
                    }
                } catch (Throwable t) {
                    logJspDebug("Exception while preprocessing " + file + ":" + lineNumber + ":");
                    logJspDebug(t);
                }
                lineNumber++;
            }
        } catch (Throwable t) {
             logJspDebug("Exception while preprocessing " + file + ":");
             logJspDebug(t);
             checkOutOfFiles();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException t) {
                    logJspDebug("Exception while preprocessing " + file + ":");
                    logJspDebug(t);
                }
            }
        }
    }

    @Override
    public void scanFiles( java.io.File base )
        throws JasperException
    {
        // super.scanFiles fills pages; each page is then preprocessed so includedFiles covers
        // every page found before any failure is classified.
        super.scanFiles(base);
        for (String page : pages) {
            java.io.File file = new java.io.File(page);
            preprocessFile(file);
        }
        System.out.println("[jsp_ticker_nbjsps:" + pages.size() + "]");
    }

    /**
     * Clamps inputs to 0 <= partial <= all and reports 100 when all is 0. Integer division
     * truncates, so 2 of 3 gives 66.
     */
    public static int percentage(int partial, int all) {

        if (all < 0) all = 0;
        if (partial < 0) partial = 0;
        if (partial > all) partial = all;

        if (all == 0) {
            all = 1;
            partial = 1;
        }

        return 100 * partial / all;
    }

    private void computeStats() {
        // Included files that failed are not counted as processed
        nProcessed -= nIncludedFileFailures;
    }

    private String missingClassesWarning(int count) {
        String warning = "At least " + count;
        if (count == 1) {
            warning += " class seems";
        } else {
            warning += " classes seem";
        }
        warning += " to be missing from the classpath.";

        return warning;
    }

    private void printMissingClasses() {
        if (!missingClasses.isEmpty()) {
            System.out.println("WARNING: " + missingClassesWarning(missingClasses.size()) + " Adding the following classes to the classpath should" +
                " result in fewer compilation errors:");
            List<Map.Entry<String, Integer>> mapList = new ArrayList<Map.Entry<String, Integer>>(missingClasses.entrySet());
            // Sorted by count, highest first; Collections.sort is stable and the entries come from
            // a TreeMap, so ties stay in alphabetical order.
            Collections.sort(mapList, new Comparator<Map.Entry<String, Integer>>() {
                public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                    return o2.getValue().compareTo(o1.getValue());
                }
            });
            for (Map.Entry<String, Integer> e : mapList) {
                int count = e.getValue();
                // Counts start at 1, so the two branches cover every entry and only the
                // singular/plural wording differs.
                if (count == 1) {
                    System.out.println("  " + e.getKey() + " (in " + count + " file)");
                } else if (count > 1) {
                    System.out.println("  " + e.getKey() + " (in " + count + " files)");
                }
            }
        }
    }

    /**
     * nIncludedFileFailures is printed separately because those pages were already removed from
     * nProcessed by computeStats.
     */
    private void printStats(String prefix) {

        if (nIncludedFileFailures > 0) {
            System.out.println(prefix + nIncludedFileFailures + " statically included JSPs failed to compile as stand-alone JSPS.  It is typical for JSPs meant for inclusion to not compile.");
        }

        int nClasses = missingClasses.size();

        String statsMsg = prefix + nProcessedSuccessfully + " out of " + nProcessed + " JSPs ("
            + percentage(nProcessedSuccessfully, nProcessed) + "%) have been processed successfully.";
        if (nClasses > 0) {
            statsMsg += " " + missingClassesWarning(nClasses);
        }
        if (nProcessed > 0) {
        	statsMsg += " See details in $PATH_TO_JSP_COMPILATION_LOG";
        }

        System.out.println(statsMsg);

    }

    /*
     * Parse arguments, configure the compiler and compile the JSPs.
     *
     */

    public static void main(String[] argv) {

        // With no arguments only the usage text is printed, and main reaches beforeExit normally.
        if (argv.length == 0) {
            System.out.println(Localizer.getMessage("jspc.usage"));
        } else {
            String[] argvNoNull = null;
            JasperWrapper jspc = null;
            try {
                // Must run before construction and setArgs, since it sets the static output, fail
                // and log paths that later steps read.
                argvNoNull = filterArgumentFile(argv);
                jspc = new JasperWrapper();
            } catch (Throwable ex) {
                logJspDebug("Error creating a new JasperWrapper instance:");
                logJspDebug(ex);
                checkOutOfFiles();
                beforeExit();
                ex.printStackTrace();
                System.exit(NON_RECOVERABLE_DIE_LEVEL);
            }

            try {
                jspc.setArgs(argvNoNull);
                // Without an argument file JspC writes straight to its own -d,
                // which then serves as both the fail and the output directory
                if (failJspDir == null && jspc.getScratchDir() != null) {
                    // Both paths point to the same directory here, so every relativize in the move
                    // step resolves back to its own location.
                    failJspDir = javaOutputDir = jspc.getScratchDir().getPath();
                }
                jspc.setPoolingEnabled(false);
                jspc.setCompile(compile_java);
                if (!compile_java) {
                    jspc.log(yell + "WARNING: Skipping JSP Java compilation");
                }


                // helpNeeded is set by JspC's own argument parsing when help is requested.
                if (jspc.helpNeeded) {
                    System.out.println(Localizer.getMessage("jspc.usage"));
                } else {
                    // execute drives scanFiles and then processFile for each page; per-page
                    // failures are absorbed there and only other errors propagate.
                    jspc.execute();
                }

                // Move the successfully compiled outputs from the fail directory
                // to the output directory and write the mapping files.
                try {
                    Path failJspBasePath = Paths.get(failJspDir).toAbsolutePath().normalize();
                    Path javaOutputBasePath = Paths.get(javaOutputDir).toAbsolutePath().normalize();

                    // The fail directory now holds all outputs, and only those queued in moveSucc
                    // are relocated, overwriting existing files at the destination and creating
                    // missing parent directories.
                    for (Path p : jspc.moveSucc) {
                        final Path destination = javaOutputBasePath.resolve(failJspBasePath.relativize(p));
                        Files.createDirectories(destination.getParent());
                        Files.move(p, destination, StandardCopyOption.REPLACE_EXISTING);
                    }

                    File outputDir = new File(javaOutputDir);
                    if (outputDir.exists()) {
                        writeFilenameMapping(javaOutputDir + "/" + "generated_file_mapping.mapping");
                        writeIncludedFiles(javaOutputDir + "/" + "included_files_list.list", jspc.includedFiles);
                    }
                    // After the move only failed outputs remain, so if every page succeeded the
                    // whole fail directory is removed, and its survival signals failures.
                    deleteEmptyDirs(Paths.get(failJspDir));

                    if (Files.exists(Paths.get(failJspDir))) {
                        jspc.log(yell + "WARNING: Some JSPs might have failed to compile. "
                            + "The failed results are in " + failJspDir);
                    }
                } catch (Throwable ex) {
                    // Any failure of the move or the file writing is funnelled into the
                    // JasperException handler below.
                    throw new JasperException(ex);
                }
            } catch (JasperException je) {
                logJspDebug("Jasper Exception:");
                logJspDebug(je);
                checkOutOfFiles();
                System.err.println(je);
                // A dieLevel of 0 lets the run continue to the statistics despite the exception.
                if (jspc.dieLevel != 0) {
                    beforeExit();
                    System.exit(jspc.dieLevel);
                }
            } catch (Exception ex) {
                logJspDebug("Error while running Jasper:");
                logJspDebug(ex);
                ex.printStackTrace();
                checkOutOfFiles();
                beforeExit();
                System.exit(NON_RECOVERABLE_DIE_LEVEL);
            }

            try {
                jspc.printMissingClasses();
                jspc.computeStats();
                // When pages were attempted but none succeeded, the process exits with 1;
                // enableJspErrorRecovery is always false here, so the ERROR prefix is used.
                if (jspc.nProcessed > 0 && jspc.nProcessedSuccessfully == 0) {
                    if (jspc.enableJspErrorRecovery) {
                        jspc.printStats(yell + "WARNING: ");
                    } else {
                        jspc.printStats(yell + "ERROR: ");
                    }
                    beforeExit();
                    System.exit(1);
                } else if (jspc.nProcessed > jspc.nProcessedSuccessfully) {
                    jspc.printStats(yell + "WARNING: ");
                } else {
                    jspc.printStats(yell);
                }

                // Checked after the statistics so they are printed before exiting with
                // RECOVERABLE_DIE_LEVEL.
                if (jspc.getExecuteFailed()) {
                    beforeExit();
                    System.exit(RECOVERABLE_DIE_LEVEL);
                }
            } catch (Exception ex) {
                logJspDebug("Error while printing missing classes or computing stats:");
                logJspDebug(ex);
                ex.printStackTrace();
                checkOutOfFiles();
                beforeExit();
                System.exit(NON_RECOVERABLE_DIE_LEVEL);
            }
        }
        // Reached only when no System.exit ran above, so the normal path also reports exhaustion
        // and closes the log.
        beforeExit();
    }

    /**
     * Log a message. The default implementation writes the
     * message to STDOUT. Override it if you wish the message
     * to go elsewhere (for instance to a message window in
     * a GUI client)
     *
     * @param msg the message to be logged
     */
    @Override
    public void log(String msg) {
        // Routes JspC's log messages to stdout alongside this class's ticker lines.
        System.out.println(msg);
    }

    /**
     * Prints the open-files hint if a probe failed, then closes the debug log so buffered output
     * is flushed before the JVM exits.
     */
    private static void beforeExit() {
        logOutOfFiles();
        if (jspDebugLog != null) {
            jspDebugLog.close();
        }
    }
}
