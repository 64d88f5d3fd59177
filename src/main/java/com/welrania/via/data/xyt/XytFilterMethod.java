/*
 * Whole-item predicate that XytContainer.filterBy tests against every item index.
 */
package com.welrania.via.data.xyt;

public interface XytFilterMethod {
    public boolean matches(XytItem item);
}
