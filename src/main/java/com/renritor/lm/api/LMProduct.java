/*
 * A product identity: the id is matched against licenses, the name appears in status details and
 * the version selects trial licenses.
 */
package com.renritor.lm.api;

public class LMProduct {

    private final String id;
    private final String name;
    private final String version;

    public LMProduct(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
