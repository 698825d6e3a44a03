package org.galvirio.ccs.elog;

import org.jdom.Element;

/**
 * A summary of one entry found by an E-Log search.
 */
public class ElogEntrySummary {

    private final String text;

    /**
     * Create a summary from an entry element of the E-Log search answer
     *
     * @param entry the entry element
     */
    public ElogEntrySummary(Element entry) {
        this.text = entry.getChildText("text");
    }

    /**
     * @return the text of the entry
     */
    public String getText() {
        return text;
    }
}
