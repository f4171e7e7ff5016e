/*
 * Restores a packed script: a regular expression takes the quoted payload, the radix and the
 * pipe-separated word list out of the call, and each word-like token of the payload is read as a
 * number in that radix and replaced by the word at that index. Input the pattern does not match is
 * returned unchanged.
 */
package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unpacks a script packed as function(p,a,c,k,e,d){...}('payload',radix,count,'w0|w1|...'.split('|'),0,{}):
 * each word of the payload is a number in the given radix that indexes the word list.
 */
public class ScriptUnpacker {
    /**
     * A character's position here is its digit value, so radixes up to 62 are covered.
     */
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Group 1 is greedy and DOTALL lets it span lines, so the payload runs to the last quote that
     * is followed by the numeric arguments.
     */
    private static final Pattern ARGS = Pattern.compile(
            "\\}\\s*\\(\\s*'(.*)'\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*'(.*?)'\\.split\\('\\|'\\)", Pattern.DOTALL);

    public static String unpack(String packed) {
        Matcher args = ARGS.matcher(packed);
        if (!args.find()) {
            return packed;
        }
        // Escaped quotes are restored before escaped backslashes.
        String payload = args.group(1).replace("\\'", "'").replace("\\\\", "\\");
        int radix = Integer.parseInt(args.group(2));
        // The limit of -1 keeps trailing empty entries, so word indexes stay aligned with the
        // list.
        String[] words = args.group(4).split("\\|", -1);
        Matcher token = Pattern.compile("\\b\\w+\\b").matcher(payload);
        StringBuffer result = new StringBuffer();
        while (token.find()) {
            int index = decode(token.group(), radix);
            // With radix 36, token "1a" decodes to 1*36+10 = 46. If words[46] is missing or empty,
            // the token is kept as it is.
            String word = index >= 0 && index < words.length && !words[index].isEmpty() ? words[index] : token.group();
            // Quoting stops "$" and "\" in a word from being read as group references.
            token.appendReplacement(result, Matcher.quoteReplacement(word));
        }
        token.appendTail(result);
        return result.toString();
    }

    /**
     * Returns -1 when any character is not a digit of the radix. For example, "_" is matched by \w
     * but is not listed in DIGITS.
     */
    private static int decode(String token, int radix) {
        int value = 0;
        for (char c : token.toCharArray()) {
            int digit = DIGITS.indexOf(c);
            if (digit < 0 || digit >= radix) {
                return -1;
            }
            value = value * radix + digit;
        }
        return value;
    }
}
