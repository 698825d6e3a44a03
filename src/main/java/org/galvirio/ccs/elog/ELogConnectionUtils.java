package org.galvirio.ccs.elog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.List;
import java.util.Properties;

/**
 * Static helpers that talk to a named E-Log server (a version). The versions
 * and their base URLs are read from the {@code versions.properties} file of
 * this package; the system property
 * {@code org.galvirio.ccs.elog.url.<version>} overrides the URL of one version.
 */
public class ELogConnectionUtils {

    private static final Properties VERSIONS = new Properties();

    static {
        try (InputStream in = ELogConnectionUtils.class.getResourceAsStream("versions.properties")) {
            VERSIONS.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read the E-Log versions", ex);
        }
    }

    /**
     * @return the names of the versions, sorted
     */
    public static String[] getVersions() {
        return VERSIONS.stringPropertyNames().stream().sorted().toArray(String[]::new);
    }

    private static ELogConnection open(String version) {
        String url = System.getProperty("org.galvirio.ccs.elog.url." + version, VERSIONS.getProperty(version));
        if (url == null) {
            throw new IllegalArgumentException("Unknown E-Log version: " + version);
        }
        return new ELogConnection(URI.create(url));
    }

    /**
     * Get the categories of the E-Log of a version
     *
     * @param version the version
     * @return the categories
     * @throws IOException on error
     */
    public static List<String> getCategories(String version) throws IOException {
        try (ELogConnection connection = open(version)) {
            return connection.getCategories();
        }
    }

    /**
     * Get the tags of the E-Log of a version
     *
     * @param version the version
     * @return the tags
     * @throws IOException on error
     */
    public static List<String> getTags(String version) throws IOException {
        try (ELogConnection connection = open(version)) {
            return connection.getTags();
        }
    }

    /**
     * Post an entry to the E-Log of a version
     *
     * @param entry the entry
     * @param version the version
     * @return the status and answer of the E-Log
     * @throws IOException on E-Log connectivity error
     */
    public static ElogTransactionResult postEntryToElog(ElogEntry entry, String version) throws IOException {
        try (ELogConnection connection = open(version)) {
            return connection.postEntryToElog(entry);
        }
    }

    /**
     * Search the E-Log of a version
     *
     * @param query the query in the form expected by the E-Log XML search
     * @param version the version
     * @return the entries found, newest entries first
     * @throws IOException on error
     */
    public static List<ElogEntrySummary> search(String query, String version) throws IOException {
        try (ELogConnection connection = open(version)) {
            return connection.search(query);
        }
    }
}
