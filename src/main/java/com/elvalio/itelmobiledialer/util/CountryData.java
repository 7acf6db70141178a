package com.elvalio.itelmobiledialer.util;

/** CountryTable.countries as parallel arrays: index i is the same country in each. */
public final class CountryData {
    public static final String[] countryIsoCodes = new String[CountryTable.countries.size()];
    public static final String[] dialCodes = new String[countryIsoCodes.length];
    public static final int[] flagDrawableIds = new int[countryIsoCodes.length];

    static {
        for (int i = 0; i < countryIsoCodes.length; i++) {
            Country country = CountryTable.countries.get(i);
            countryIsoCodes[i] = country.isoCode;
            dialCodes[i] = country.dialingCode;
            flagDrawableIds[i] = country.drawableId;
        }
    }
}
