/*
 * Copies the context's current configuration, sets the locale on the copy and returns a new
 * configuration context built from it, leaving the passed context's own configuration unchanged.
 */
package application;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources use the given locale.
 */
public final class LocaleContextWrapper {

    public static Context wrap(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
