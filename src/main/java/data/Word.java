package data;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.logging.Logger;

import main.Main;

/**
 * This class handles the loading of the words from the language file
 * and looks them up by their key.
 */
public class Word {
    public static final Logger log = Logger.getLogger(Main.class.getName());

    private static final String language_ini = "data/language.ini"; //File specifying language file
    private static String language_dat = null; //File containing the language data
    private static HashMap<String, String> words; //HashMap of loaded words
    public static HashMap<String, String> fallbacks = new HashMap<>();

    /**
     * Reads the file from language.ini that is to contain the word data.
     * Caches the value of the file read for future use.
     *
     * @return String File path
     */
    public static String getLanguageFile() {
        // Only a path found in language.ini is cached. The default path is not cached, so
        // language.ini is reopened on every call until it names a file.
        if (language_dat != null)
            return language_dat;
        try {
            BufferedReader br = new BufferedReader(new FileReader(language_ini));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // The value is the rest of the line, untrimmed. For example,
                    // "languagefile=res/lang.dat" gives "res/lang.dat".
                    if (line.startsWith("languagefile="))
                        return language_dat = line.substring("languagefile=".length());
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            log.fine("defaulting to 'bin/res/language.dat'"); // language.ini not necessarily present
        }
        return "bin/res/language.dat";
    }

    /**
     * Reads the first line of the language file, which lists the available languages.
     *
     * @return String[] The semicolon-separated languages of the first line, or null on error.
     */
    public static String[] sprachen() {
        String[] sprachen;
        try {
            FileInputStream fis=new FileInputStream(getLanguageFile());
            BufferedReader br =new BufferedReader(new InputStreamReader(fis,"UTF-8"));
            final String head = br.readLine();
            br.close();
            // An empty file gives a null head, which ends up in the corrupt branch.
            sprachen = head.split(";");
        } catch (IOException e) {
            log.severe("File '" + getLanguageFile() + "' does not exist. " + e);
            Main.error("File '" + getLanguageFile() + "' does not exist", e);
            return null;
        } catch (Exception e) {
            log.severe("File '" + getLanguageFile() + "' is corrupt!" + e);
            Main.error("File '" + getLanguageFile() + "' is corrupt!", e);
            return null;
        }
        return sprachen;
    }

    /**
     * Loads the words of one language from the language file. All languages
     * are stored in that file.
     * @param langIndex Index of the language column that shall be loaded
     */
    public static void load(int langIndex) {
        log.info("Language: " + langIndex);
        try (FileInputStream fis=new FileInputStream(getLanguageFile());
             BufferedReader br= new BufferedReader(new InputStreamReader(fis,"UTF-8"))) {
            String key, now; // Current key and current line of the language data file
            String[] be; // Two parts: Before the delimiting '#' and after it
            String[] sep; // "be" split up further into the single languages
            // The map is replaced before reading, so a failed load keeps only the entries read
            // before the error.
            words = new HashMap<>();
            while ((now = br.readLine()) != null) {
                if (now.startsWith("#"))
                    continue;
                if (now.startsWith(";"))
                    continue;
                if (!now.contains("#"))
                    continue; // No key/value separator
                // Only the text between the first and second '#' is used. A line like "key#"
                // splits into a single part, so be[1] throws and loading stops as corrupt.
                be = now.split("#");
                key = be[0];
                // split drops trailing empty strings, so a line with fewer than langIndex+1
                // translations also stops the load as corrupt.
                sep = be[1].split(";");
                // Duplicate keys keep the value from the last line read. For example,
                // "save#Speichern;Save" with langIndex 1 stores "Save" under "save".
                words.put(key, sep[langIndex]);
            }
            log.info("Language-Data successfully read");
            br.close();
        } catch (IOException e) {
            log.severe("File '" + getLanguageFile() + "' does not exist " + e);
            Main.error("File '" + getLanguageFile() + "' does not exist", e);
        } catch (Exception e) {
            log.severe("File '" + getLanguageFile() + "' is corrupt" + e);
            Main.error("File '" + getLanguageFile() + "' is corrupt", e);
        }
    }

    /**
     * Returns the translation of the input word or its input value if
     * Main.LANG_DEBUG == true
     *
     * @param orig
     *            Word to be translated
     * @return Word translated to the language currently loaded (result
     *         of load)
     */
    public static String word(String orig) {
        if (Main.LANG_DEBUG) return orig;
        // words stays null until load has run. Only LANG_DEBUG skips this lookup.
        String word = words.get(orig);
        // A missing key is reported as a corrupt file, and null is returned.
        if (word == null) {
            log.severe("File '" + getLanguageFile() + "' is corrupt");
            Main.error("File '" + getLanguageFile() + "' is corrupt", null);
        }
        return word;
    }
    public static String word(String orig, String fallback) {
        if (Main.LANG_DEBUG) return orig;
        String word = words.get(orig);
        if (word == null) {
            // Each missing key is logged only once. Later lookups return the fallback without
            // logging.
            if (fallbacks.get(orig)==null) {
                log.config("language.dat: " + orig + " not present - fallback to: " + fallback);
                fallbacks.put(orig,fallback);
            }
            word = fallback;
        }
        return word;
    }
}
