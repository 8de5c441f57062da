package com.ellanex.sae.dockme.utils;

import java.util.Locale;

/**
 * The unit system of the device's country: imperial in the United States, Liberia and Myanmar.
 */
public enum UnitLocale {
    Imperial,
    Metric;

    public static UnitLocale getDefault() {
        String country = Locale.getDefault().getCountry();
        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) {
            return Imperial;
        }
        return Metric;
    }
}
