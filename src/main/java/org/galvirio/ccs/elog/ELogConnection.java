package org.galvirio.ccs.elog;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A class for communication with the E-Log. Use the various methods to get
 * information from the E-Log and to post entries.
 *
 */
public class ELogConnection implements Closeable {

    private final URI baseURI;
    private final Random random = new SecureRandom();
    private final String eLogXmlUser = System.getProperty("org.galvirio.ccs.elog.xml.user", "xml-user");
    private final String eLogXmlPwd = System.getProperty("org.galvirio.ccs.elog.xml.password", "changeme");
    private final int timeout = Integer.getInteger("org.galvirio.ccs.elog.timeout", 5000);
    private final CloseableHttpClient client;

    /**
     * Create a new connection with the given URI
     *
     * @param baseURL the base uri of the E-Log
     * @throws URISyntaxException on error
     */
    public ELogConnection(String baseURL) throws URISyntaxException {
        this(new URI(baseURL));
    }

    /**
     * Create a new connection with the given URI
     *
     * @param baseURI the base uri of the E-Log
     */
    public ELogConnection(URI baseURI) {
        this.baseURI = baseURI;
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }

    private String getSalt() {
        return convertToMD5Hex(String.valueOf(random.nextInt(1234567890) + 1));
    }

    private String convertToMD5Hex(String someText) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(someText.getBytes(StandardCharsets.UTF_8));
            byte[] byteData = md.digest();
            //convert the bytes to hex format
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("Error during convertToMD5Hex", ex);
        }
    }

    private void addSignature(HttpRequestBase method, String args, String body) {
        String signature = args + ":" + eLogXmlPwd + ":" + body;
        method.addHeader("X-Signature-Method", "md5");
        method.addHeader("X-User", eLogXmlUser);
        method.addHeader("X-Signature", convertToMD5Hex(signature));
    }

    /**
     * Get a list of all the categories from the E-Log
     *
     * @return the categories
     * @throws IOException on error
     */
    public List<String> getCategories() throws IOException {
        String salt = "salt=" + getSalt();
        URI requestURI = URIUtils.resolve(baseURI, "A/xml_category_list?" + salt);
        HttpGet get = new HttpGet(requestURI);
        try {
            addSignature(get, salt, "");
            try (CloseableHttpResponse response = client.execute(get)) {
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("Bad return code: " + response.getStatusLine().getStatusCode());
                }
                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities from the server response
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                try {
                    Document d = builder.build(response.getEntity().getContent());
                    Element root = d.getRootElement();
                    List<Element> cats = root.getChildren("category");
                    List<String> categories = new ArrayList<>();
                    for (Element cat : cats) {
                        categories.add(cat.getAttributeValue("path"));
                    }
                    return categories;
                } catch (JDOMException e) {
                    throw new IOException("XML exception while getting categories", e);
                }
            }
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * Get all the tags defined in the E-Log
     *
     * @return the tags
     * @throws IOException on error
     */
    public List<String> getTags() throws IOException {
        String salt = "salt=" + getSalt();
        URI requestURI = URIUtils.resolve(baseURI, "A/xml_tag_list?" + salt);
        HttpGet get = new HttpGet(requestURI);
        try {
            addSignature(get, salt, "");
            try (CloseableHttpResponse response = client.execute(get)) {
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("Bad return code: " + response.getStatusLine().getStatusCode());
                }
                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities from the server response
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document d = builder.build(response.getEntity().getContent());
                Element root = d.getRootElement();
                List<Element> allTags = root.getChildren("tag");
                List<String> tags = new ArrayList<>();
                for (Element tag : allTags) {
                    tags.add(tag.getAttributeValue("name"));
                }
                return tags;
            } catch (JDOMException e) {
                throw new IOException("XML exception while getting tags", e);
            }
        } finally {
            get.releaseConnection();
        }
    }

    /**
     * Send an entry to the E-Log
     *
     * @param entry the entry
     * @return ElogTransactionResult indicating the success of the operation.
     * @throws IOException on E-Log connectivity error
     */
    public ElogTransactionResult postEntryToElog(ElogEntry entry) throws IOException {
        String salt = "salt=" + getSalt();
        URI requestURI = URIUtils.resolve(baseURI, "E/xml_post?" + salt);
        HttpPost post = new HttpPost(requestURI);
        try {
            String body = entry.toXML();
            addSignature(post, salt, body);
            HttpEntity entity = new StringEntity(body, "text/xml", "UTF-8");
            post.setEntity(entity);
            post.setHeader("Content-type", "text/xml");
            try (CloseableHttpResponse response = client.execute(post)) {
                return new ElogTransactionResult(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity()));
            }
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);// unreachable
        } finally {
            post.releaseConnection();
        }
    }

    /**
     * Search the E-Log for entries matching the given query.
     *
     * @param query the query in the form expected by the E-Log XML search
     * @return a list of entry summaries, newest entries first.
     * @throws IOException on error
     */
    public List<ElogEntrySummary> search(String query) throws IOException {
        String salt = "salt=" + getSalt();
        String args = query + "&" + salt;
        URI requestURI = URIUtils.resolve(baseURI, "E/xml_search?" + args);
        HttpGet get = new HttpGet(requestURI);
        try {
            addSignature(get, args, "");
            try (CloseableHttpResponse response = client.execute(get)) {
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new IOException("Bad return code: " + response.getStatusLine().getStatusCode());
                }
                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities from the server response
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                try {
                    Document d = builder.build(response.getEntity().getContent());
                    Element root = d.getRootElement();
                    List<Element> ents = root.getChildren("entry");
                    TreeMap<Integer, ElogEntrySummary> entries = new TreeMap<>();
                    for (Element ent : ents) {
                        // negated ids sort the newest entries first
                        Integer id = new Integer("-" + ent.getAttributeValue("id"));
                        ElogEntrySummary summary = new ElogEntrySummary(ent);
                        entries.put(id, summary);
                    }
                    return new ArrayList<>(entries.values());
                } catch (JDOMException e) {
                    throw new IOException("XML exception while getting entries", e);
                }
            }
        } finally {
            get.releaseConnection();
        }
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
