/*
 * Holds a relay ID and a location as two mutable string properties, read and written through plain
 * accessors with no checks.
 */
package net.obmevia.metadata.model;

public class BrokenReport {

    private String relayId;

    private String location;

    public String getRelayId() {
        return relayId;
    }

    public void setRelayId(String relayId) {
        this.relayId = relayId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

}
