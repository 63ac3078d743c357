/*
 * Requests that sort by getRequestName, falling back to comparing toString when either name is
 * empty.
 */
package com.selrato.gm.mobiletool;

import com.selrato.gstar.app.Request;

public abstract class IntegratableRequest implements Comparable<IntegratableRequest>, Request {

    @Override
    public int compareTo(IntegratableRequest another) {
        String nameThis = getRequestName();
        String nameThat = another.getRequestName();
        // getRequestName must not return null here.
        if (nameThis.isEmpty() || nameThat.isEmpty()) {
            return toString().compareTo(another.toString());
        } else {
            return nameThis.compareTo(nameThat);
        }
    }

    public abstract String getRequestName();
}
