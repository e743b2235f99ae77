package pl.eldazo.huactrlpro;

import java.util.Locale;

/**
 * Metric or imperial units, from the default locale's country.
 */
public enum UnitLocale {
    Imperial, Metric;

    /**
     * The United States, Liberia and Myanmar measure in miles; every other country in kilometres.
     */
    public static UnitLocale getDefault() {
        String country = Locale.getDefault().getCountry();
        return ("US".equals(country) || "LR".equals(country) || "MM".equals(country)) ? Imperial : Metric;
    }
}
