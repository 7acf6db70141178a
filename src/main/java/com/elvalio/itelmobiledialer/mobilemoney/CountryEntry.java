/*
 * Holds a numeric id and display name for one country, as built by the DialerProtocol country-list
 * parser; the defaults are 0 and an empty name.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class CountryEntry {
    private int id = 0;
    private String name = "";

    public CountryEntry() {
    }

    public CountryEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }
}
