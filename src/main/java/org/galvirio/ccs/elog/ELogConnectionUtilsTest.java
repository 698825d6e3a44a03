package org.galvirio.ccs.elog;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public class ELogConnectionUtilsTest {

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
        InputStream img = getClass().getResourceAsStream("testImage.png");
        InputStream attach = getClass().getResourceAsStream("test.txt");
        entry.addAttachment("attach", IOUtils.toByteArray(attach));
        entry.addImage("conf logo", IOUtils.toByteArray(img));
        
        // Each run posts a new entry to "development".
        ElogTransactionResult result = ELogConnectionUtils.postEntryToElog(entry, "development");
        Assert.assertEquals(200L, result.getStatus());
        Assert.assertTrue(Pattern.compile("Created \\d+").matcher(result.getResponse()).find());
        
    }

    @Test
    public void testSearch() throws IOException {
        String magic = "BE1zlAMHk9RjLVB2x3";        
        // Passes only if some "development" entry already contains this exact string, and the
        // first result must be one.
        List<ElogEntrySummary> entries = ELogConnectionUtils.search("si=" + magic, "development");
        Assert.assertTrue(entries.size() >= 1);
        Assert.assertTrue(entries.get(0).getText().contains(magic));
    }

}
