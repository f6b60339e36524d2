/*
 * Maps two-letter language codes to display names, loads the matching message bundle, and serves
 * messages from it. fillList and selectLanguage walk the same Hashtable key enumeration, so an
 * index chosen in the list selects the code shown at that position. setLanguage must run before
 * getMessage.
 */
package midlet.config;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.List;

public final class Localization
{
      private static final Hashtable languages;
      private static PropertyLoader bundle;
      private static String currentLocale;

      static
      {
        languages = new Hashtable();

        languages.put("en", "English");
        languages.put("it", "Italiano");
      }

      private Localization() {}
      
      public static String findLanguageCode(String language)
      {
        Enumeration en = languages.keys();
        String current;
        while (en.hasMoreElements())
        {
            current = (String)en.nextElement();
            // Compares the first two characters, ignoring case, so "it-IT" gives "it". No match,
            // or input shorter than two characters, falls back to "en".
            if (current.regionMatches(true, 0, language, 0, 2))
              return current;
        }
        return "en";
      }
      
      public static void fillList(List list)
      {
        Enumeration en = languages.keys();
        String current;
        int index;
        while (en.hasMoreElements())
        {
            current = (String)en.nextElement();
            index = list.append((String)languages.get(current), null);
            if (current.equals(currentLocale))
                list.setSelectedIndex(index, true);
        }
      }
      
      public static void selectLanguage(int id)
      {
        Enumeration en = languages.keys();
        String current;
            
        int i = 0;
        while (en.hasMoreElements())
        {
            current = (String)en.nextElement();
            if (i == id)
            {
                setLanguage(current);
                return;
            }
            i++;
        }
      }

      public static void setLanguage(String locale)
      {
        // currentLocale is set even if loading fails. The failure is only printed, and the loader
        // keeps whatever it read.
        currentLocale = locale;
        bundle = new PropertyLoader();
        try {
          // For "it" this loads /messages_it.properties.
          bundle.load(new StringBuffer("/messages_").append(locale).append(".properties").toString());
        }
        catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      
      public static String getCurrentLocale()
      {
          return currentLocale;
      }
      
      public static String getMessage(String name)
      {
        return bundle.get(name);
      }
}
