/*
 * Reports the country part of the JVM's default locale, such as "JP".
 */
package zalratia;

import java.util.Locale;

public class ZalraTia {
    public static String getSystemLocale() {
        return Locale.getDefault().getCountry();
    }
}
