// Stand-in for Restlet's org.restlet.util.Series: a list of named entries (here the request headers).
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.engine.header.Header;

public class Series<T extends Header> extends CopyOnWriteArrayList<T> {

    private final Class<T> entryClass;

    public Series(Class<T> entryClass) {
        this.entryClass = entryClass;
    }

    /** Replaces every entry of that name with one entry holding the value. */
    public void set(String name, String value) {
        for (T entry : this) {
            if (entry.getName().equalsIgnoreCase(name)) {
                remove(entry);
            }
        }
        try {
            add(entryClass.getConstructor(String.class, String.class).newInstance(name, value));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
