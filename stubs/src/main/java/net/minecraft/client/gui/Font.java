// Stand-in for the game (Minecraft): net.minecraft.client.gui.Font, a plain replacement written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measuring with a fixed table of glyph widths (advance includes the 1-pixel gap), and word
 * wrapping by that width. Nothing is drawn.
 */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // A § and the character after it add nothing; a lone trailing § adds 6 here, while the
            // game stops measuring at it.
            if (cp == '\u00a7' && i < text.length()) {
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            w += advance(cp);
        }
        return w;
    }

    /**
     * Bold adds nothing here; the game adds a pixel per bold character.
     */
    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** Splits into lines no wider than maxWidth, breaking at spaces where it can and inside words where it must. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Every line gets Style.EMPTY, which loses the component's colours and bold; the game's
        // lines keep each part's style.
        for (String line : wrap(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return lines;
    }

    List<String> wrap(String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                String rest = word;
                while (width(rest) > maxWidth && rest.length() > 1) {
                    int cut = 1;
                    while (cut < rest.length() && width(rest.substring(0, cut + 1)) <= maxWidth) cut++;
                    out.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
                line.append(rest);
            }
            out.add(line.toString());
        }
        return out;
    }

    static String plain(FormattedCharSequence text) {
        return FormattedCharSequence.plainText(text);
    }

    private static int advance(int cp) {
        switch (cp) {
            case 'i': case '!': case '.': case ',': case ':': case ';': case '|': case '\'':
                return 2;
            case 'l': case '`':
                return 3;
            case ' ': case 't': case 'I': case '[': case ']':
                return 4;
            case 'f': case 'k': case '<': case '>': case '"': case '(': case ')': case '*': case '{': case '}':
                return 5;
            case '@': case '~':
                return 7;
            default:
                return 6;
        }
    }
}
