/*
 * Tests ELogConnectionUtils against an HttpServer that ELogServerStandIn starts once for the whole
 * class. Before any test runs, the URL system property of every version from getVersions is
 * pointed at that server, and the server is stopped after the last test. The tests list versions,
 * categories and tags, post entries with HTML, files and non-ASCII text, search, and check the
 * failures for a wrong password, an unknown category and an unknown version. The entry helper
 * builds the small posts that most tests use.
 */
package org.galvirio.ccs.elog;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ELogConnectionUtilsTest {

    /**
     * Shared by every test: set in startStandIn and stopped in stopStandIn, so no test may stop or
     * replace it.
     */
    private static HttpServer standIn;

    @BeforeClass
    public static void startStandIn() throws IOException {
        standIn = ELogServerStandIn.start(0);
        for (String version : ELogConnectionUtils.getVersions()) {
            System.setProperty("org.galvirio.ccs.elog.url." + version,
                    "http://localhost:" + standIn.getAddress().getPort() + "/" + version + "/");
        }
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop(0);
    }

    /**
     * Varies only the category and the "text" field, with a fixed author and the "default" form,
     * for tests that need a post but not any particular content.
     */
    private static ElogEntry entry(String category, String text) {
        ElogEntry entry = new ElogEntry();
        entry.setAuthor("testuser");
        entry.setFormName("default");
        entry.setCategory(category);
        entry.setFormField("text", text);
        return entry;
    }

    @Test
    public void testGetVersions() {
        String[] result = ELogConnectionUtils.getVersions();
        // assertArrayEquals compares position by position, so the versions must come back in
        // exactly this order.
        Assert.assertArrayEquals(new String[]{"development", "production"}, result);
    }

    @Test
    public void testGetCategories() throws IOException {
        List<String> categories = ELogConnectionUtils.getCategories("production");
        // These size and content checks rely on whatever the "production" version currently holds,
        // not on fixed test data.
        Assert.assertTrue(categories.size() > 10);
        Assert.assertTrue(categories.contains("eLogTesting"));
    }
    
    @Test
    public void testGetTags() throws IOException {
        List<String> tags = ELogConnectionUtils.getTags("production");
        Assert.assertTrue(tags.size() > 10);
        Assert.assertTrue(tags.contains("SLAC"));
    }

    @Test
    public void testPostEntryToElog() throws IOException {
        ElogEntry entry = new ElogEntry();
        entry.setAuthor("testuser");
        entry.setFormName("default");
        entry.setCategory("Testing");
        entry.setFormatted(true);
        entry.setFormField("text", "This is just a test. HTML is allowed here: blah blah blah  <table>"
                + "     <tr>"
                + "         <th>Name</th><th>Value</th>"
                + "     </tr>"
                + "     <tr><td>Red</td><td>100</td></tr>"
                + "     <tr><td>Green</td><td>150</td></tr>"
                + "     <tr><td>Blue</td><td>200</td></tr>"
                + " </table>");
        
        // Resources resolve relative to this class's package; a missing file gives null here and
        // makes toByteArray throw.
        try (InputStream img = getClass().getResourceAsStream("testImage.png");
                InputStream attach = getClass().getResourceAsStream("test.txt")) {
            entry.addAttachment("attach", IOUtils.toByteArray(attach));
            entry.addImage("conf logo", IOUtils.toByteArray(img));
        }
        
        // Each run posts a new entry to "development".
        ElogTransactionResult result = ELogConnectionUtils.postEntryToElog(entry, "development");
        Assert.assertEquals(200L, result.getStatus());
        // find() matches anywhere in the response, so a body such as "Entry Created 42 ok" passes.
        Assert.assertTrue(Pattern.compile("Created \\d+").matcher(result.getResponse()).find());
        // Text beyond ASCII is signed as the UTF-8 bytes that are sent.
        Assert.assertEquals(200, ELogConnectionUtils.postEntryToElog(entry("Testing", "Gr\u00f6\u00dfe 5 \u00b5m"), "development").getStatus());
        
    }

    @Test
    public void testSearch() throws IOException {
        String magic = "BE1zlAMHk9RjLVB2x3";
        // The two posts go out in this order so that the ordering check below can tell the newer
        // one apart by its ending.
        ELogConnectionUtils.postEntryToElog(entry("Testing", magic + " older"), "development");
        ELogConnectionUtils.postEntryToElog(entry("Testing", magic + " newer"), "development");
        // The newest entry holding this string must come first.
        List<ElogEntrySummary> entries = ELogConnectionUtils.search("si=" + magic, "development");
        Assert.assertTrue(entries.size() >= 1);
        Assert.assertTrue(entries.get(0).getText().contains(magic));
        Assert.assertTrue(entries.get(0).getText().endsWith("newer"));
    }

    /**
     * Serves as a Runnable that may throw IOException, so the lambdas below can wrap calls that
     * declare it.
     */
    private interface Call {
        void run() throws IOException;
    }

    /**
     * Passes only when the call throws IOException; a normal return fails the test, and any other
     * exception propagates out of the test.
     */
    private static void assertRefused(Call call) {
        try {
            call.run();
            Assert.fail("expected an IOException");
        } catch (IOException expected) {
            // refused by the E-Log
        }
    }

    @Test
    public void testWrongPasswordIsRefused() throws IOException {
        // With this password the read calls are expected to throw, while posting reports the
        // refusal as a 403 status instead of throwing.
        System.setProperty("org.galvirio.ccs.elog.xml.password", "wrong");
        try {
            assertRefused(() -> ELogConnectionUtils.getCategories("production"));
            assertRefused(() -> ELogConnectionUtils.getTags("production"));
            assertRefused(() -> ELogConnectionUtils.search("si=x", "development"));
            Assert.assertEquals(403, ELogConnectionUtils.postEntryToElog(entry("Testing", "x"), "development").getStatus());
        } finally {
            // Cleared in finally so that a failed assertion cannot leave the wrong password in
            // place for the tests that run later.
            System.clearProperty("org.galvirio.ccs.elog.xml.password");
        }
    }

    @Test
    public void testUnknownCategoryAndVersionFail() throws IOException {
        // An unknown category comes back as status 400, not as an exception. "staging" is not
        // among getVersions, and asking for it must throw IllegalArgumentException with a message
        // that names it.
        Assert.assertEquals(400, ELogConnectionUtils.postEntryToElog(entry("NoSuchCategory", "x"), "development").getStatus());
        try {
            ELogConnectionUtils.getCategories("staging");
            Assert.fail("expected an unknown version to fail");
        } catch (IllegalArgumentException expected) {
            Assert.assertTrue(expected.getMessage().contains("staging"));
        }
    }

}
