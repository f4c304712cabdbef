/*
 * Holds an MDX identifier as an immutable list of name or key parts, built from a list or parsed
 * from text, and hands out slices so resolution can consume one part at a time. Parsing walks the
 * string once, reading bracketed, key or plain parts separated by dots. asMdxString writes every
 * part back in bracketed form, so a plain a.b comes back as [a].[b].
 */
package rallemex.iccube.olap.entity.id;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * An MDX identifier: its parts, e.g. [Geography].[Europe].&[FR].
 */
public final class OlapEntityIdentifier {

    private final List<OlapEntityIdentifierPart> parts;

    public OlapEntityIdentifier(List<OlapEntityIdentifierPart> parts) {
        // List.copyOf keeps later changes to the caller's list from showing here and rejects null
        // elements.
        this.parts = List.copyOf(parts);
    }

    /**
     * Parses [a].[b], &[key] and plain names (a.b); ']]' stands for ']' inside brackets.
     *
     * @throws IllegalArgumentException on a malformed identifier
     */
    public static OlapEntityIdentifier parse(String mdx) {
        List<OlapEntityIdentifierPart> parts = new ArrayList<>();
        int pos = 0;
        int length = mdx.length();
        while (true) {
            // A leading '&' marks a key part, which must then be bracketed; "&FR" fails.
            boolean key = pos < length && mdx.charAt(pos) == '&';
            if (key) {
                pos++;
            }
            StringBuilder name = new StringBuilder();
            if (pos < length && mdx.charAt(pos) == '[') {
                pos++;
                while (true) {
                    if (pos >= length) {
                        throw new IllegalArgumentException("missing ']' in [" + mdx + "]");
                    }
                    char c = mdx.charAt(pos++);
                    if (c == ']') {
                        // Inside brackets a doubled ']]' yields one ']' and parsing goes on, while
                        // a single ']' closes the part: "[a]]b]" gives the name a]b.
                        if (pos < length && mdx.charAt(pos) == ']') {
                            pos++;
                        } else {
                            break;
                        }
                    }
                    name.append(c);
                }
            } else if (!key) {
                // A plain name runs to the next '.' or the end, with no bracket handling, so "a.b"
                // gives two parts.
                while (pos < length && mdx.charAt(pos) != '.') {
                    name.append(mdx.charAt(pos++));
                }
            } else {
                throw new IllegalArgumentException("'[' expected after '&' in [" + mdx + "]");
            }
            // Blank parts are rejected: "a..b", "[]", "[ ]" and an empty string all fail here.
            if (name.toString().isBlank()) {
                throw new IllegalArgumentException("empty name in [" + mdx + "]");
            }
            // Key parts keep their spaces while names are trimmed, so "[ Europe ]" gives Europe
            // but "&[ FR ]" keeps " FR ".
            parts.add(new OlapEntityIdentifierPart(key ? name.toString() : name.toString().trim(), key));
            if (pos >= length) {
                return new OlapEntityIdentifier(parts);
            }
            // Only a dot may follow a part: in "[a]b" the bracket closes at 3 and the error
            // reports position 3.
            if (mdx.charAt(pos) != '.') {
                throw new IllegalArgumentException("'.' expected at " + pos + " in [" + mdx + "]");
            }
            // A trailing dot, as in "a.", sends the next round into an empty name, which fails
            // above.
            pos++;
        }
    }

    public int getPartCount() {
        return parts.size();
    }

    public OlapEntityIdentifierPart getPart(int index) {
        return parts.get(index);
    }

    public OlapEntityIdentifier subIdentifier(int from) {
        return subIdentifier(from, parts.size());
    }

    public OlapEntityIdentifier subIdentifier(int from, int to) {
        // from equal to to gives an identifier with no parts, on which getPart(0), isKey and the
        // first and last part accessors throw.
        return new OlapEntityIdentifier(parts.subList(from, to));
    }

    public String getFirstPartAsName() {
        return parts.getFirst().asName();
    }

    public String getLastPartAsName() {
        return parts.getLast().asName();
    }

    /**
     * True when the last part is a key.
     */
    public boolean isKey() {
        return parts.getLast().isKey();
    }

    /**
     * The name of a one-part identifier that is a name (not a key), else null.
     */
    @Nullable
    public String asSingleRegularName() {
        return parts.size() == 1 && !parts.getFirst().isKey() ? parts.getFirst().asName() : null;
    }

    public String asMdxString() {
        return parts.stream().map(OlapEntityIdentifierPart::asMdxString).collect(Collectors.joining("."));
    }

    public String asString() {
        return asMdxString();
    }

    @Override
    public String toString() {
        return asMdxString();
    }
}
