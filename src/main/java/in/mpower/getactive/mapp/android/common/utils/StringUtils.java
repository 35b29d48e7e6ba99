package in.mpower.getactive.mapp.android.common.utils;

public class StringUtils {


    /**
     * Capitalizes a given String
     */

    public static String capitalized(String originalString) {

        // Only the first character changes: "hELLO" gives "HELLO". Throws on null or empty input.
        return originalString.substring(0, 1).toUpperCase()
                + originalString.substring(1);

    }

    /**
     * Capitalizes the first letter of each word, lower-cases the rest and
     * joins the words with single spaces
     *
     * @param originalString, input string
     */

    public static String capitalizeWord(String originalString) {
        // Splits on single whitespace characters, so the words are rejoined with plain spaces:
        // "hELLO wORLD" gives "Hello World".
        String[] split = originalString.split("\\s");
        String capitalized = "";
        for (String word : split) {
            if (Assert.isValid(word)) {
                String s1 = word.substring(0, 1);
                String s2 = word.substring(1);
                capitalized = capitalized + s1.toUpperCase() + s2.toLowerCase() + ' ';

            }
        }
        return capitalized.trim();
    }

}
