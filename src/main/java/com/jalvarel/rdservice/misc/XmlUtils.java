/*
 * Converts objects to and from XML with Simple XML. Each call makes a new Persister and wraps any
 * failure in an unchecked RuntimeException that keeps the same message.
 */
package com.jalvarel.rdservice.misc;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import java.io.StringWriter;

public final class XmlUtils {
    public static String serialize(Object value) {
        try {
            Serializer serializer = new Persister();
            StringWriter writer = new StringWriter();
            serializer.write(value, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T deserialize(Class<T> classOfT, String value) {
        try {
            Serializer serializer = new Persister();
            // false turns off strict reading, so unknown elements and attributes are skipped for
            // every class read this way.
            return serializer.read(classOfT, value, false);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
