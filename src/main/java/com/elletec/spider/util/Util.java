/*
 * Shared helpers for loading the project's property bundle and rendering DOM content as indented
 * XML text. nodeAsString copies any node into a fresh Document through an identity transform and
 * then hands it to documentAsString, so both paths share one serializer. Errors are printed rather
 * than thrown, so callers get null or partial text instead of an exception.
 */
package com.elletec.spider.util;

import java.io.IOException;
import java.io.StringWriter;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Util {

    /**
     * Base name passed to ResourceBundle, so a spider.properties resource (or matching bundle
     * class) must be on the classpath.
     */
    public static final String bundleName = "spider";

    /**
     * Use this method to access the properties for current project
     *
     * @return null if the bundle could not be found
     */
    public static ResourceBundle getProperties() {
        // A missing bundle is reported on standard error and yields null, so callers must handle a
        // null bundle.
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName);
            return bundle;
        } catch (MissingResourceException e) {
            System.err.println(e);
            return null;
        }
    }

    public static String documentAsString(Document node) {
        // The format takes its settings from the document; the XML declaration is dropped so the
        // output can be embedded as a fragment.
        OutputFormat format = new OutputFormat(node);
        format.setOmitXMLDeclaration(true);
        format.setIndenting(true);

        StringWriter stringOut = new StringWriter();
        XMLSerializer serial = new XMLSerializer(stringOut, format);
        try {
            serial.asDOMSerializer();
            // Only the root element is serialized, so nodes outside it, such as comments before
            // the root, are left out.
            serial.serialize(node.getDocumentElement());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringOut.toString();
    }

    public static String nodeAsString(Node node) {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = null;
        try {
            // A transformer created without a stylesheet performs an identity copy.
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e1) {
            e1.printStackTrace();
        }
        DOMResult dr = new DOMResult();
        try {
            transformer.transform(new DOMSource(node), dr);
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        // The cast holds because a DOMResult built without a target node receives a new Document
        // from the transform.
        Document fragment = (Document) dr.getNode();
        return documentAsString(fragment);
    }

}
