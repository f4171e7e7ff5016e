/*
 * Static string helpers that forward each call to a same-named method of SearchStringsKt,
 * StringsCoreKt, StringsBaseKt, AppendingKt, IndentingKt, StringBuildingKt, DoubleParsingKt or
 * NumberParsingKt. Arguments keep their order, and any result is returned as is. Nothing is
 * checked or held here, so null text, negative counts, out-of-range indices and exceptions from a
 * target all pass straight through. Every call names its target class, because an unqualified call
 * would resolve to this class's own method of that name and recurse.
 */
package app.core;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

public final class StringsFacadeKt extends StringsBaseKt {
    /**
     * Java picks between the char[] and String[] split overloads at compile time from the static
     * type of the delimiter array. limit, mask and marker are passed on untouched, so any range
     * rule on limit belongs to the target.
     */
    public static List split(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return SearchStringsKt.split(text, delimiters, ignoreCase, limit, mask, marker);
    }

    public static List split(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return SearchStringsKt.split(text, delimiters, ignoreCase, limit, mask, marker);
    }

    /**
     * The static types of the old and new values bind the char or the String replace overload;
     * both reach StringsCoreKt.
     */
    public static String replace(String text, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        return StringsCoreKt.replace(text, oldChar, newChar, ignoreCase, mask, marker);
    }

    public static String replace(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return StringsCoreKt.replace(text, oldValue, newValue, ignoreCase, mask, marker);
    }

    /**
     * Whenever text and prefix are both Strings, a startsWith call reaches StringsCoreKt, with the
     * argument count choosing among the four forms. Only a char prefix on a CharSequence goes to
     * SearchStringsKt.
     */
    public static boolean startsWith(String text, String prefix, int startIndex, boolean ignoreCase) {
        return StringsCoreKt.startsWith(text, prefix, startIndex, ignoreCase);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsCoreKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean startsWith(String text, String prefix, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return StringsCoreKt.startsWith(text, prefix, startIndex, ignoreCase, mask, marker);
    }

    public static boolean startsWith(CharSequence text, char prefix, boolean ignoreCase, int mask, Object marker) {
        return SearchStringsKt.startsWith(text, prefix, ignoreCase, mask, marker);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return StringsCoreKt.startsWith(text, prefix, ignoreCase, mask, marker);
    }

    /**
     * Every contains overload goes to SearchStringsKt. The three-argument form carries no mask or
     * marker, and a char search value binds to the five-argument char form.
     */
    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return SearchStringsKt.contains(text, other, ignoreCase);
    }

    /**
     * Only the five-argument substringAfter accepts a char delimiter; the three-argument form
     * requires a String.
     */
    public static String substringAfter(String text, String delimiter, String missing) {
        return SearchStringsKt.substringAfter(text, delimiter, missing);
    }

    public static boolean contains(CharSequence text, char character, boolean ignoreCase, int mask, Object marker) {
        return SearchStringsKt.contains(text, character, ignoreCase, mask, marker);
    }

    public static String substringAfter(String text, char delimiter, String missing, int mask, Object marker) {
        return SearchStringsKt.substringAfter(text, delimiter, missing, mask, marker);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return SearchStringsKt.contains(text, other, ignoreCase, mask, marker);
    }

    public static String substringAfter(String text, String delimiter, String missing, int mask, Object marker) {
        return SearchStringsKt.substringAfter(text, delimiter, missing, mask, marker);
    }

    public static String substringAfterLast(String text, char delimiter, String missing) {
        return SearchStringsKt.substringAfterLast(text, delimiter, missing);
    }

    public static String substringAfterLast(String text, char delimiter, String missing, int mask, Object marker) {
        return SearchStringsKt.substringAfterLast(text, delimiter, missing, mask, marker);
    }

    /**
     * A char suffix on a CharSequence goes to SearchStringsKt, whereas the String endsWith
     * overloads near the end go to StringsCoreKt.
     */
    public static boolean endsWith(CharSequence text, char suffix, boolean ignoreCase, int mask, Object marker) {
        return SearchStringsKt.endsWith(text, suffix, ignoreCase, mask, marker);
    }

    public static String substringBefore(String text, char delimiter, String missing, int mask, Object marker) {
        return SearchStringsKt.substringBefore(text, delimiter, missing, mask, marker);
    }

    public static IndexRange getIndices(CharSequence text) {
        return SearchStringsKt.getIndices(text);
    }

    public static String substringBefore(String text, String delimiter, String missing, int mask, Object marker) {
        return SearchStringsKt.substringBefore(text, delimiter, missing, mask, marker);
    }

    public static int getLastIndex(CharSequence text) {
        return SearchStringsKt.getLastIndex(text);
    }

    public static String substringBeforeLast(String text, String delimiter, String missing) {
        return SearchStringsKt.substringBeforeLast(text, delimiter, missing);
    }

    /**
     * trim(s) with no chars binds to this CharSequence overload and returns a CharSequence,
     * because Java tries fixed-arity methods before variable-arity ones. At least one char, as in
     * trim(s, '-'), is needed to reach the String overload.
     */
    public static CharSequence trim(CharSequence text) {
        return SearchStringsKt.trim(text);
    }

    public static String trim(String text, char... chars) {
        return SearchStringsKt.trim(text, chars);
    }

    /**
     * drop, take, first, last and reversed go to StringsBaseKt; naming it reaches the superclass's
     * method rather than this same-named one.
     */
    public static String drop(String text, int count) {
        return StringsBaseKt.drop(text, count);
    }

    public static char first(CharSequence text) {
        return StringsBaseKt.first(text);
    }

    /**
     * The static type of the searched value selects the overload: a char binds to this indexOf and
     * a String to the next one. A CharSequence not typed as String fits neither.
     */
    public static int indexOf(CharSequence text, char character, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return SearchStringsKt.indexOf(text, character, startIndex, ignoreCase, mask, marker);
    }

    public static CharSequence reversed(CharSequence text) {
        return StringsBaseKt.reversed(text);
    }

    public static int indexOf(CharSequence text, String value, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return SearchStringsKt.indexOf(text, value, startIndex, ignoreCase, mask, marker);
    }

    public static char last(CharSequence text) {
        return StringsBaseKt.last(text);
    }

    /**
     * Declaring IOException lets one raised while appending reach the caller unchanged.
     */
    public static void appendElement(Appendable appendable, Object element, UnaryFunction transform) throws IOException {
        AppendingKt.appendElement(appendable, element, transform);
    }

    public static String take(String text, int count) {
        return StringsBaseKt.take(text, count);
    }

    public static int lastIndexOf(CharSequence text, char character, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return SearchStringsKt.lastIndexOf(text, character, startIndex, ignoreCase, mask, marker);
    }

    public static int lastIndexOf(CharSequence text, String value, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return SearchStringsKt.lastIndexOf(text, value, startIndex, ignoreCase, mask, marker);
    }

    public static String trimIndent(String text) {
        return IndentingKt.trimIndent(text);
    }

    public static String trimMargin(String text, String marginPrefix, int mask, Object marker) {
        return IndentingKt.trimMargin(text, marginPrefix, mask, marker);
    }

    /**
     * Called with no values, the varargs pass an empty array; a cast null, as in append(sb,
     * (String[]) null), passes null itself.
     */
    public static StringBuilder append(StringBuilder builder, String... values) {
        return StringBuildingKt.append(builder, values);
    }

    /**
     * The parsers return boxed values, so assigning a result to a primitive double, int or long
     * throws NullPointerException whenever the target yields null.
     */
    public static Double toDoubleOrNull(String text) {
        return DoubleParsingKt.toDoubleOrNull(text);
    }

    public static String padStart(String text, int length, char padChar, int mask, Object marker) {
        return SearchStringsKt.padStart(text, length, padChar, mask, marker);
    }

    public static Integer toIntOrNull(String text) {
        return NumberParsingKt.toIntOrNull(text);
    }

    public static String padStart(String text, int length, char padChar) {
        return SearchStringsKt.padStart(text, length, padChar);
    }

    public static Long toLongOrNull(String text) {
        return NumberParsingKt.toLongOrNull(text);
    }

    /**
     * The one-argument form passes the whole array; the three-argument form passes startIndex and
     * endIndex unchecked.
     */
    public static String concatToString(char[] chars) {
        return StringsCoreKt.concatToString(chars);
    }

    public static String concatToString(char[] chars, int startIndex, int endIndex) {
        return StringsCoreKt.concatToString(chars, startIndex, endIndex);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        return StringsCoreKt.endsWith(text, suffix, ignoreCase);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase, int mask, Object marker) {
        return StringsCoreKt.endsWith(text, suffix, ignoreCase, mask, marker);
    }

    /**
     * removePrefix, removeSuffix and removeSurrounding take the affix as a CharSequence and go to
     * SearchStringsKt.
     */
    public static String removePrefix(String text, CharSequence prefix) {
        return SearchStringsKt.removePrefix(text, prefix);
    }

    /**
     * Being static with three parameters, this equals does not override Object.equals, so
     * s.equals(t) on a String never reaches it. Callers name the class and pass ignoreCase.
     */
    public static boolean equals(String text, String other, boolean ignoreCase) {
        return StringsCoreKt.equals(text, other, ignoreCase);
    }

    public static String removeSuffix(String text, CharSequence suffix) {
        return SearchStringsKt.removeSuffix(text, suffix);
    }

    public static boolean equals(String text, String other, boolean ignoreCase, int mask, Object marker) {
        return StringsCoreKt.equals(text, other, ignoreCase, mask, marker);
    }

    public static String removeSurrounding(String text, CharSequence delimiter) {
        return SearchStringsKt.removeSurrounding(text, delimiter);
    }

    public static Comparator caseInsensitiveOrder(StringCompanion companion) {
        return StringsCoreKt.caseInsensitiveOrder(companion);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsCoreKt.isBlank(text);
    }

    public static boolean regionMatches(String text, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        return StringsCoreKt.regionMatches(text, thisOffset, other, otherOffset, length, ignoreCase);
    }

    public static boolean regionMatches(String text, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase, int mask, Object marker) {
        return StringsCoreKt.regionMatches(text, thisOffset, other, otherOffset, length, ignoreCase, mask, marker);
    }

    public static String repeat(CharSequence text, int count) {
        return StringsCoreKt.repeat(text, count);
    }
}
