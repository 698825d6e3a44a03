package org.galvirio.ccs.elog;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * An entry to be posted to the E-Log. Fill it in with the setters, then post
 * it with {@link ELogConnection#postEntryToElog(ElogEntry)}.
 */
public class ElogEntry {

    private String author = "";
    private String formName = "";
    private String category = "";
    private boolean formatted;
    private final Map<String, String> formFields = new LinkedHashMap<>();
    private final Map<String, byte[]> attachments = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();

    /**
     * @param author the author of the entry
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * @param formName the name of the E-Log form the entry is made with
     */
    public void setFormName(String formName) {
        this.formName = formName;
    }

    /**
     * @param category the category the entry is posted to
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @param formatted true if the form fields hold HTML
     */
    public void setFormatted(boolean formatted) {
        this.formatted = formatted;
    }

    /**
     * Set the value of a field of the form
     *
     * @param name the field name
     * @param value the field value
     */
    public void setFormField(String name, String value) {
        formFields.put(name, value);
    }

    /**
     * Add a file attachment
     *
     * @param name the attachment name
     * @param data the content of the attachment
     */
    public void addAttachment(String name, byte[] data) {
        attachments.put(name, data);
    }

    /**
     * Add an image
     *
     * @param name the image name
     * @param data the content of the image
     */
    public void addImage(String name, byte[] data) {
        images.put(name, data);
    }

    /**
     * @return the entry as the XML document posted to the E-Log
     */
    public String toXML() {
        Element root = new Element("entry");
        root.setAttribute("author", author);
        root.setAttribute("form", formName);
        root.setAttribute("category", category);
        root.setAttribute("formatted", String.valueOf(formatted));
        for (Map.Entry<String, String> field : formFields.entrySet()) {
            root.addContent(new Element("field").setAttribute("name", field.getKey()).setText(field.getValue()));
        }
        addFiles(root, "attachment", attachments);
        addFiles(root, "image", images);
        return new XMLOutputter().outputString(new Document(root));
    }

    private static void addFiles(Element root, String kind, Map<String, byte[]> files) {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String data = Base64.getEncoder().encodeToString(file.getValue());
            root.addContent(new Element(kind).setAttribute("name", file.getKey()).setText(data));
        }
    }
}
