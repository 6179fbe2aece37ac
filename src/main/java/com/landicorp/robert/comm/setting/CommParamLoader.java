package com.landicorp.robert.comm.setting;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a link's settings from an XML file on the class path: the first element named by the tag
 * ("ble" for BleCommParam) holds them as attributes.
 */
public class CommParamLoader<T> {
    private final String mTag;

    public CommParamLoader(String tag) {
        mTag = tag;
    }

    /** The settings found under the tag, or null when the file, the element or a value is missing. */
    @SuppressWarnings("unchecked")
    public T LoadFromResource(String path) {
        // Looked up by the class loader, so path starts at the class path root, with no leading
        // slash.
        InputStream in = CommParamLoader.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName(mTag);
            if (nodes.getLength() == 0) {
                return null;
            }
            Element element = (Element) nodes.item(0);
            // Only the ble tag builds a value; any other tag gives null even when its element
            // exists.
            if ("ble".equals(mTag)) {
                // A missing or non-numeric attribute makes parseInt throw, and the catch then
                // returns null.
                return (T) new BleCommParam(Integer.parseInt(element.getAttribute("connectNum")),
                        Integer.parseInt(element.getAttribute("connectOutTime")));
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, so the stream is closed after a parse failure too.
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
