// Stand-in for the Garrizo framework: a saved layout (memento) as an XML document.
package org.garrizo.framework.persistence;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class XMLMementoTree {
    private final Document document;

    private XMLMementoTree(Document document) {
        this.document = document;
    }

    public static XMLMementoTree create() throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement("memento"));
        return new XMLMementoTree(document);
    }

    // Writes the document and closes the stream.
    public void write(OutputStream out) throws Exception {
        try (out) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        }
    }
}
