/*
 * Replaces text that a translation service must not change with numbered tokens before sending,
 * and puts it back afterwards. protect first swaps each match of PROTECTED_PART for a token that
 * holds the matched text. It then swaps glossary terms for tokens that hold their glossary value,
 * so restore writes the chosen translation of a term rather than the term itself. ProtectedText
 * keeps the tokenised text and the replacement list, whose positions are the token indexes.
 */
package dev.santi.modpacktranslator.translate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sustituye formatos, códigos de color, enlaces, ids y términos del glosario por
 * tokens opacos y los restaura por su índice después de recibir la respuesta del
 * proveedor.
 */
public final class PlaceholderProtector {
    /**
     * Private-use characters bracket the decimal index, so token 3 is TOKEN_OPEN, "3",
     * TOKEN_CLOSE.
     */
    private static final char TOKEN_OPEN = '\uE000';
    private static final char TOKEN_CLOSE = '\uE001';
    private static final Pattern PROTECTED_PART = Pattern.compile(
            "%(?:(?:\\d+)\\$)?[-#+0,(<]*\\d*(?:\\.\\d+)?[a-zA-Z%]"
                    + "|\\{\\d+(?:,[^}\\r\\n]*)?}"
                    + "|\u00a7[0-9A-FK-ORa-fk-or]"
                    + "|&[0-9A-FK-ORa-fk-or]"
                    + "|\\\\[nrt]"
                    + "|https?://\\S+"
                    + "|\\$\\([^\\r\\n)]+\\)"
                    + "|\\{(?:@?[a-zA-Z_][a-zA-Z0-9_.-]*)(?::[^{}\\r\\n]*)?}"
                    + "|</?[a-zA-Z][^>\\r\\n]*>"
                    + "|#?[a-z0-9_.-]+:[a-z0-9_./-]+"
    );

    private PlaceholderProtector() {
    }

    public static ProtectedText protect(String source) {
        return protect(source, Map.of());
    }

    /**
     * Tokens are numbered in order of creation. For "Use %s on Iron Ore" with glossary {Iron Ore:
     * Mineral de hierro}, the text becomes "Use #0 on #1" (tokens shown as #n) with replacements
     * [%s, Mineral de hierro].
     */
    public static ProtectedText protect(String source, Map<String, String> glossary) {
        Matcher matcher = PROTECTED_PART.matcher(source);
        StringBuilder protectedValue = new StringBuilder();
        List<String> replacements = new ArrayList<>();
        while (matcher.find()) {
            String token = token(replacements.size());
            replacements.add(matcher.group());
            matcher.appendReplacement(protectedValue, Matcher.quoteReplacement(token));
        }
        matcher.appendTail(protectedValue);

        String withGlossary = protectedValue.toString();
        List<Map.Entry<String, String>> terms = glossary.entrySet().stream()
                .filter(entry -> !entry.getKey().isBlank() && !entry.getValue().isBlank())
                .sorted((left, right) -> Integer.compare(right.getKey().length(), left.getKey().length()))
                .toList();
        for (Map.Entry<String, String> term : terms) {
            // Los términos más largos van primero y nunca se sustituyen dentro de un token ya generado.
            if (!withGlossary.contains(term.getKey())) {
                continue;
            }
            // One index serves every occurrence of the term, because replaceOutsideTokens replaces
            // all of them with the same token.
            String token = token(replacements.size());
            withGlossary = replaceOutsideTokens(withGlossary, term.getKey(), token);
            replacements.add(term.getValue());
        }
        return new ProtectedText(withGlossary, List.copyOf(replacements));
    }

    private static String token(int index) {
        return TOKEN_OPEN + Integer.toString(index) + TOKEN_CLOSE;
    }

    /**
     * Copies each complete token span unchanged and replaces target only in the text between
     * tokens; an opening character with no closing one is treated as plain text.
     */
    private static String replaceOutsideTokens(String value, String target, String replacement) {
        StringBuilder result = new StringBuilder(value.length());
        int cursor = 0;
        while (cursor < value.length()) {
            if (value.charAt(cursor) == TOKEN_OPEN) {
                int close = value.indexOf(TOKEN_CLOSE, cursor + 1);
                if (close >= 0) {
                    result.append(value, cursor, close + 1);
                    cursor = close + 1;
                    continue;
                }
            }
            if (value.startsWith(target, cursor)) {
                result.append(replacement);
                cursor += target.length();
            } else {
                result.append(value.charAt(cursor++));
            }
        }
        return result.toString();
    }

    public record ProtectedText(String text, List<String> replacements) {
        /**
         * Indexes are restored in ascending order, and each pass replaces every copy of that
         * token. A missing index makes the whole result empty, while tokens whose index is outside
         * the list are left as they are.
         */
        public Optional<String> restore(String translated) {
            String output = translated;
            for (int index = 0; index < replacements.size(); index++) {
                output = replaceToken(output, index, replacements.get(index));
                if (output == null) {
                    return Optional.empty();
                }
            }
            return Optional.of(output);
        }

        private static String replaceToken(String value, int expectedIndex, String replacement) {
            StringBuilder result = new StringBuilder(value.length());
            boolean found = false;
            int cursor = 0;
            while (cursor < value.length()) {
                int open = value.indexOf(TOKEN_OPEN, cursor);
                if (open < 0) {
                    result.append(value, cursor, value.length());
                    break;
                }
                int close = value.indexOf(TOKEN_CLOSE, open + 1);
                if (close < 0) {
                    // Sin cierre, el resto se copia tal cual.
                    result.append(value, cursor, value.length());
                    break;
                }
                result.append(value, cursor, open);
                int actual = tokenIndex(value, open + 1, close);
                if (actual == expectedIndex) {
                    // tokenIndex tolera espacios y guiones bajos que algunos MT añaden dentro de tokens.
                    result.append(replacement);
                    found = true;
                } else {
                    result.append(value, open, close + 1);
                }
                cursor = close + 1;
            }
            return found ? result.toString() : null;
        }

        /**
         * Reads the digits between the delimiters, ignoring whitespace and underscores: " 1_2 "
         * gives 12, while an empty span or any other character gives -1, which matches no index.
         */
        private static int tokenIndex(String value, int start, int end) {
            int parsed = 0;
            boolean digitFound = false;
            for (int index = start; index < end; index++) {
                char current = value.charAt(index);
                int digit = Character.digit(current, 10);
                if (digit >= 0) {
                    digitFound = true;
                    parsed = (parsed * 10) + digit;
                } else if (!Character.isWhitespace(current) && current != '_') {
                    return -1;
                }
            }
            return digitFound ? parsed : -1;
        }
    }
}
