/*
 * Checks the wrapper end to end: each test writes JSP pages into a fresh temporary webapp, starts
 * the main class in a separate java process and then inspects the exit code, the captured output
 * and the files under out and fail. run writes the arguments to a UTF-8 file and hands over only
 * that file, while runMain passes arguments as they are. runMain stores the child's merged output
 * in the shared stdout field, which assertExit and later assertions read, so each check must
 * follow the run it refers to. Only the last test calls percentage directly, in this JVM.
 */
package com.drarinex.jasperwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Runs JasperWrapper.main in a child JVM (it ends with System.exit) on a
 * small webapp, and reads its exit code, stdout and the files it leaves.
 */
public class JasperWrapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private File webapp;
    private File out;
    private File fail;
    private String stdout;

    @Before
    public void setUp() throws IOException {
        // The canonical form resolves links in the temporary path, so paths built from root can be
        // compared as text with the paths the child writes into the mapping and list files.
        root = tmp.getRoot().getCanonicalFile();
        webapp = new File(root, "webapp");
        // Neither out nor fail is created here; after a fully successful run fail is expected to
        // be absent.
        out = new File(root, "out");
        fail = new File(root, "fail");
    }

    /**
     * Paths are relative to webapp, so "a/one.jsp" lands at webapp/a/one.jsp, which the child
     * reports as /a/one.jsp.
     */
    private void page(String path, String text) throws IOException {
        File f = new File(webapp, path);
        // Creates any missing directories, such as webapp itself on the first page.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private int run(String... extraArgs) throws Exception {
        // Output and fail directories come first, extra flags next and -webapp last; each list
        // element becomes one line of args.txt.
        List<String> lines = new ArrayList<String>(Arrays.asList(
            "-d", out.getPath(), "-faildir", fail.getPath()));
        lines.addAll(Arrays.asList(extraArgs));
        lines.addAll(Arrays.asList("-webapp", webapp.getPath()));
        File args = new File(root, "args.txt");
        // The same args.txt is overwritten on every call, so a second run in one test uses only
        // its own arguments.
        Files.write(args.toPath(), lines, StandardCharsets.UTF_8);
        // The child receives a single argument: the path of args.txt behind an @utf8@ prefix.
        return runMain("@utf8@" + args.getPath());
    }

    private int runMain(String... argv) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), JasperWrapper.class.getName()));
        cmd.addAll(Arrays.asList(argv));
        File log = new File(root, "stdout.txt");
        // Stderr is merged into stdout and both go to a file, so the child cannot stall on an
        // unread pipe and every message lands in one string.
        Process p = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true)
            .redirectOutput(log).start();
        // Blocks until the child exits and yields the status it gave to System.exit.
        int code = p.waitFor();
        stdout = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        return code;
    }

    // Takes the code once the run has set stdout, so a failure shows that run's output
    private void assertExit(int expected, int code) {
        assertEquals(stdout, expected, code);
    }

    private String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static final String GOOD = "<html><body><%= 1 + 1 %></body></html>\n";
    /**
     * The imported class cannot be loaded, so the page's generated Java fails to compile.
     */
    private static final String MISSING = "<%@ page import=\"com.example.Missing\" %>\n<%= new Missing() %>\n";

    @Test
    public void goodPagesAreMovedToOutWithTheirMapping() throws Exception {
        page("a/one.jsp", GOOD);
        page("b/two.jsp", GOOD);
        assertExit(0, run());
        assertTrue(stdout.contains("[jsp_ticker_nbjsps:2]"));
        assertTrue(stdout.contains("[jsp_ticker_jsp_file_success:/a/one.jsp]"));
        for (String name : new String[] {"a/one_jsp", "b/two_jsp"}) {
            assertTrue(new File(out, "org/apache/jsp/" + name + ".java").isFile());
            assertTrue(new File(out, "org/apache/jsp/" + name + ".class").isFile());
        }
        assertFalse(fail.exists());
        String mapping = read(new File(out, "generated_file_mapping.mapping"));
        // Each mapping entry is the generated Java path, an empty line, then the source JSP path.
        assertTrue(mapping, mapping.contains(new File(out, "org/apache/jsp/a/one_jsp.java").getPath() + "\n\n"
            + new File(webapp, "a/one.jsp").getPath() + "\n"));
        assertTrue(mapping, mapping.contains(new File(out, "org/apache/jsp/b/two_jsp.java").getPath() + "\n\n"
            + new File(webapp, "b/two.jsp").getPath() + "\n"));
        // A second run replaces what the first left in OUT
        assertExit(0, run());
        assertFalse(stdout, fail.exists());
    }

    @Test
    public void plainArgumentsCompileIntoJspcsOwnOutputDir() throws Exception {
        page("one.jsp", GOOD);
        // Without -faildir, the arguments go straight on the command line instead of through an
        // argument file.
        assertExit(0, runMain("-d", out.getPath(), "-webapp", webapp.getPath()));
        assertFalse(stdout, stdout.contains("FAILED"));
        assertTrue(new File(out, "org/apache/jsp/one_jsp.class").isFile());
        assertTrue(read(new File(out, "generated_file_mapping.mapping")).contains(new File(webapp, "one.jsp").getPath()));
    }

    @Test
    public void missingClassIsNamedAndItsPageStaysInFail() throws Exception {
        page("good.jsp", GOOD);
        page("bad.jsp", MISSING);
        // Exit code 2 marks a run where some pages compiled and others failed; 1 of 2 gives 50%.
        assertExit(2, run());
        assertTrue(stdout, stdout.contains("[jsp_ticker_jsp_file_error:/bad.jsp]"));
        assertTrue(stdout, stdout.contains("missing class: com.example.Missing"));
        assertTrue(stdout, stdout.contains("com.example.Missing (in 1 file)"));
        assertTrue(stdout, stdout.contains("1 out of 2 JSPs (50%)"));
        // The failed page's generated source ends up under fail and is absent from out.
        assertTrue(new File(fail, "org/apache/jsp/bad_jsp.java").isFile());
        assertFalse(new File(out, "org/apache/jsp/bad_jsp.java").exists());
        assertTrue(new File(out, "org/apache/jsp/good_jsp.class").isFile());
    }

    @Test
    public void noPageCompiledEndsWithOneAndAnError() throws Exception {
        page("bad.jsp", MISSING);
        // Exit code 1 marks a run in which no page compiled.
        assertExit(1, run());
        assertTrue(stdout, stdout.contains("ERROR: 0 out of 1 JSPs (0%)"));
    }

    @Test
    public void failingIncludedFileIsNotCountedAndIsListed() throws Exception {
        // v is declared only in main.jsp, so part.jsp compiles only as part of main.jsp; on its
        // own it fails but is counted as an included file, leaving 1 of 1 JSPs.
        page("main.jsp", "<% String v = \"x\"; %><%@ include file=\"part.jsp\" %>\n");
        page("part.jsp", "<%= v %>\n");
        assertExit(2, run());
        assertTrue(stdout, stdout.contains("* Processing /part.jsp FAILED  (Included file)"));
        assertTrue(stdout, stdout.contains("1 statically included JSPs failed"));
        assertTrue(stdout, stdout.contains("1 out of 1 JSPs (100%)"));
        assertEquals(new File(webapp, "part.jsp").getPath() + "\n",
            read(new File(out, "included_files_list.list")));
    }

    @Test
    public void skipJavaCompilationWritesNoClass() throws Exception {
        page("one.jsp", GOOD);
        assertExit(0, run("-skip-java-compilation"));
        assertTrue(new File(out, "org/apache/jsp/one_jsp.java").isFile());
        assertFalse(new File(out, "org/apache/jsp/one_jsp.class").exists());
    }

    @Test
    public void covDirIsTheWrappersOwnAndHoldsTheDebugLog() throws Exception {
        page("one.jsp", GOOD);
        // newFolder creates cov before the run; the debug log is checked there.
        File cov = tmp.newFolder("cov");
        assertExit(0, run("-cov-dir", cov.getPath()));
        assertTrue(new File(out, "org/apache/jsp/one_jsp.class").isFile());
        String log = read(new File(cov, "jsp-debug-log.txt"));
        assertTrue(log, log.contains("New Jasper Wrapper invocation:"));
        assertTrue(log, log.contains("* Processing /one.jsp OK"));
    }

    @Test
    public void noArgumentPrintsUsage() throws Exception {
        assertExit(0, runMain());
        assertTrue(stdout, stdout.startsWith("Usage: jspc"));
    }

    @Test
    public void faildirThatCannotBeCreatedEndsWithFour() throws Exception {
        page("one.jsp", GOOD);
        // A regular file stands where the parent of fail should be, so the child cannot create
        // fail and exits with 4.
        File file = tmp.newFile("plain");
        fail = new File(file, "fail");
        assertExit(4, run());
        assertTrue(stdout, stdout.contains("Unable to create faildir"));
    }

    @Test
    public void percentageClampsAndCountsNothingAsAll() {
        // 1 of 2 gives 50, 0 of 0 counts as 100, 3 of 2 is clamped to 100, -1 of 2 is clamped to
        // 0, and a total of -5 gives 100.
        assertEquals(50, JasperWrapper.percentage(1, 2));
        assertEquals(100, JasperWrapper.percentage(0, 0));
        assertEquals(100, JasperWrapper.percentage(3, 2));
        assertEquals(0, JasperWrapper.percentage(-1, 2));
        assertEquals(100, JasperWrapper.percentage(0, -5));
    }
}
