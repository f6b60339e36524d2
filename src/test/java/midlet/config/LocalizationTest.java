/*
 * Checks that it-IT maps to it, and that de-DE, matching neither language, leaves English current
 * with English messages.
 */
package midlet.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocalizationTest {

    @Test
    public void aLocaleMatchingNeitherLanguageFallsBackToEnglish() {
        assertEquals("it", Localization.findLanguageCode("it-IT"));
        Localization.setLanguage(Localization.findLanguageCode("de-DE"));
        assertEquals("en", Localization.getCurrentLocale());
        assertEquals("Exit", Localization.getMessage("label.exit"));
    }
}
