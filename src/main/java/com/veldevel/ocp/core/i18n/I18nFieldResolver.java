package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Resolves stored i18n keys of fields (such as a metric group's name) in the program's message
 * bundle, i18n/messages.
 */
@Component
public class I18nFieldResolver {

    @Autowired
    private MessageSource messageSource;

    /**
     * The message of the key in the locale, or the key itself when the bundle has no such key.
     */
    public String resolve(String key, Locale locale) {
        // The key doubles as the default, so a missing key returns the key instead of throwing
        // NoSuchMessageException. No arguments are filled in.
        return messageSource.getMessage(key, null, key, locale);
    }
}
