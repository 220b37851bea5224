/*
 * Draws strings on the shared GameCanvas.graphics from bitmap font sheets, one glyph at a time.
 * Each character is lower-cased, mapped by glyphIndex to a cell in a sheet of ten glyphs per row,
 * and spaced by charAdvance, whose per-font width tables also drive measureText and the alignment
 * pass. For each glyph drawTextInClip sets a clip window the size of one cell, trimmed to the
 * caller's clip rectangle, and draws the whole sheet shifted so that cell lands at the pen
 * position. Font 1 uses the small cell, fonts 2 and 4 the wide one and any other font number the
 * medium one, and the clip is reset to the full 240 by 320 screen afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

    public static Image smallFontImage;
    /**
     * Fonts 2 and 4 share the 17 by 13 wide cell; font 2 takes every glyph from this sheet when
     * highlight is 0, and only the glyph at highlightIndex when highlight is 1.
     */
    public static Image highlightFontImage;
    public static Image wideFontImage;
    public static Image mediumFontImage;
    public static int smallCharWidth = 7;
    public static int smallCharHeight = 9;
    public static int wideCharWidth = 17;
    public static int wideCharHeight = 13;
    public static int mediumCharWidth = 14;
    public static int mediumCharHeight = 19;
    /**
     * Shared by every highlighted font 2 string: each such call moves it one step, and it wraps to
     * 0 once past the string length.
     */
    public static int highlightIndex = 0;

    static {
        // A failed load is swallowed, leaving that image field null.
        try {
            smallFontImage = Image.createImage("/SmallChars.png");
            highlightFontImage = Image.createImage("/MediumChars.png");
        } catch (Exception ex) {
        }
    }

    /**
     * Sums charAdvance over the characters as given, so an empty string measures 0. Unlike
     * drawTextInClip it does not lower-case first, and upper-case letters take each font's default
     * advance: "M" measures 6 in font 1 while "m" measures 7.
     */
    public static final int measureText(String s, int font) {
        int width = 0;
        int l = s.length();
        for (int i = 0; i < l; i++) {
            width += charAdvance(s.charAt(i), font);
        }
        return width;
    }

    /**
     * Uses the full 240 by 320 screen as the clip rectangle, so glyphs are trimmed only at the
     * screen edges.
     */
    public static final void drawText(String s, int x, int y, int font, int align, int highlight) {
        drawTextInClip(s, x, y, font, align, highlight, 0, 0, 240, 320);
    }

    /**
     * Works in two passes: the first sums advances to find the string width for alignment, the
     * second draws each glyph and moves glyphX by its advance. align 0 puts x at the left edge, 1
     * at the centre and any other value at the right edge. Each glyph's clip replaces whatever
     * clip the caller had set.
     */
    public static final void drawTextInClip(String s, int x, int y, int font, int align, int highlight, int clipX, int clipY, int clipWidth, int clipHeight) {
        int glyphX = 0;
        int clipTop = 0;
        // Lower-casing first lets charAdvance find letters in its lower-case lists; glyphIndex
        // maps both cases to the same cell anyway.
        String lowerStr = s.toLowerCase();
        int startX = 0;

        // align 2 ends the text one pixel left of x; other values above 1 take the right-edge
        // branch without this shift. For "hi" in font 2 (advances 12 and 5, width 17) at x 120,
        // align 1 gives glyphX 112 and align 2 gives 119 - 17 = 102.
        if (align == 2) {
            x--;
        }

        startX = x;

        int l = lowerStr.length();
        int clipLeft = 0;

        // The step happens once per call, so a string redrawn each frame has its highlight move
        // one place per frame. For three letters the index runs 1, 2, 3, 0, and at 3 no glyph
        // matches, so all use wideFontImage that frame.
        if ((highlight == 1) && (font == 2)) {
            highlightIndex++;
            if (highlightIndex > l) {
                highlightIndex = 0;
            }
        }

        // After this loop x is the end position, so x - startX is the text width. Centring a
        // 40-pixel string places glyphX at startX - 20.
        for (int i = 0; i < l; i++) {
            x += charAdvance(lowerStr.charAt(i), font);
        }

        if (align == 0) {
            glyphX = startX;
        } else if (align == 1) {
            glyphX = startX - (x - startX) / 2;
        } else {
            glyphX = startX - (x - startX);
        }

        for (int i = 0; i < l; i++) {
            // glyph / 10 is the sheet row and glyph % 10 the column. For 'm', glyph is 12, giving
            // row 1 and column 2. In font 1 the sheet is drawn at glyphX - 14, y - 9, so the clip
            // window shows only that glyph.
            int glyph = glyphIndex(lowerStr.charAt(i));
            int advance = charAdvance(lowerStr.charAt(i), font);
            int row = glyph / 10;
            // Only the clip origin is clamped to the clip rectangle. The sheet offset still uses
            // the unclamped glyphX and y, so a partly hidden glyph stays aligned.
            if (glyphX < clipX) {
                clipLeft = clipX;
            } else {
                clipLeft = glyphX;
            }
            if (y < clipY) {
                clipTop = clipY;
            } else {
                clipTop = y;
            }

            // Glyphs starting right of 240 or below 320 are not drawn, but glyphX still advances
            // past them.
            if ((glyphX < 240) && (y < 320)) {
                int w = 0;
                int h = 0;

                // w is the visible width of the cell. Running past the right edge keeps only up to
                // clipX + clipWidth: with the full-screen clip and glyphX 236, w is 240 - 236 = 4.
                // Starting left of clipX drops the hidden part: glyphX -3 gives 7 - 3 = 4. A cell
                // wholly outside gives zero or less and is skipped below.
                if (font == 1) {
                    if (glyphX + smallCharWidth > (clipX + clipWidth)) {
                        w = (clipX + clipWidth) - glyphX;
                        if (w > clipWidth) {
                            w = clipWidth;
                        }
                    } else {
                        if (glyphX < clipX) {
                            w = smallCharWidth + glyphX - clipX;
                        } else {
                            w = smallCharWidth;
                        }

                    }

                    // Height is trimmed the same way: y 315 with the full-screen clip leaves 320 -
                    // 315 = 5 of the 9 rows.
                    if (y + smallCharHeight > (clipY + clipHeight)) {
                        h = (clipY + clipHeight) - y;
                        if (h > clipHeight) {
                            h = clipHeight;
                        }
                    } else {
                        if (y < clipY) {
                            h = smallCharHeight + y - clipY;
                        } else {
                            h = smallCharHeight;
                        }
                    }

                    if ((w > 0) && (h > 0)) {
                        GameCanvas.graphics.setClip(clipLeft, clipTop, w, h);
                        GameCanvas.graphics.drawImage(smallFontImage, glyphX - (glyph - row * 10) * smallCharWidth, y - row * smallCharHeight, Graphics.LEFT | Graphics.TOP);
                    }
                } else if ((font == 2) || (font == 4)) {
                    if (glyphX + wideCharWidth > (clipX + clipWidth)) {
                        w = (clipX + clipWidth) - glyphX;
                        if (w > clipWidth) {
                            w = clipWidth;
                        }
                    } else {
                        if (glyphX < clipX) {
                            w = wideCharWidth + glyphX - clipX;
                        } else {
                            w = wideCharWidth;
                        }

                    }

                    if (y + wideCharHeight > (clipY + clipHeight)) {
                        h = (clipY + clipHeight) - y;
                        if (h > clipHeight) {
                            h = clipHeight;
                        }
                    } else {
                        if (y < clipY) {
                            h = wideCharHeight + y - clipY;
                        } else {
                            h = wideCharHeight;
                        }
                    }

                    if ((w > 0) && (h > 0)) {
                        GameCanvas.graphics.setClip(clipLeft, clipTop, w, h);
                        // Font 4 always draws from wideFontImage. A highlight value other than 0
                        // or 1 also picks by highlightIndex but never advances it.
                        if ((font == 2) && ((highlight == 0) || (highlightIndex == i))) {

                            GameCanvas.graphics.drawImage(highlightFontImage, glyphX - (glyph - row * 10) * wideCharWidth, y - row * wideCharHeight, Graphics.LEFT | Graphics.TOP);

                        } else {

                            GameCanvas.graphics.drawImage(wideFontImage, glyphX - (glyph - row * 10) * wideCharWidth, y - row * wideCharHeight, Graphics.LEFT | Graphics.TOP);

                        }
                    }

                } else {
                    // Every font number other than 1, 2 and 4 lands here; highlight has no effect
                    // on it.
                    if (glyphX + mediumCharWidth > (clipX + clipWidth)) {
                        w = clipX + clipWidth - glyphX;
                        if (w > clipWidth) {
                            w = clipWidth;
                        }
                    } else {
                        if (glyphX < clipX) {
                            w = mediumCharWidth + glyphX - clipX;
                        } else {
                            w = mediumCharWidth;
                        }
                    }

                    if (y + mediumCharHeight > (clipY + clipHeight)) {
                        h = (clipY + clipHeight) - y;
                        if (h > clipHeight) {
                            h = clipHeight;
                        }
                    } else {
                        if (y < clipY) {
                            h = mediumCharHeight + y - clipY;
                        } else {
                            h = mediumCharHeight;
                        }
                    }

                    if ((w > 0) && (h > 0)) {
                        GameCanvas.graphics.setClip(clipLeft, clipTop, w, h);
                        GameCanvas.graphics.drawImage(mediumFontImage, glyphX - (glyph - row * 10) * mediumCharWidth, y - row * mediumCharHeight, Graphics.LEFT | Graphics.TOP);
                    }

                }
            }
            // The step is the advance, not the cell width, so a font 2 'i' moves on 5 pixels while
            // its clip window was 17 wide, and the next glyph is drawn over the rest of that
            // window.
            glyphX += advance;

        }

        // Without this the last glyph's small window would limit all later drawing on
        // GameCanvas.graphics.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Checks the lists in order and returns the first match; characters in no list get 6 in font 1
     * and 9 in the other fonts. In font 3, "m" and "i" give 14 and 4, so "mi" measures 18.
     */
    public static final int charAdvance(char ch, int font) {
        // horizontal advance in pixels of a character for the given font

        if (font == 1) {
            if ("mtw/&@*#".indexOf(ch) != -1) {
                return 7;
            } else if ("ij1".indexOf(ch) != -1) {
                return 5;
            } else if ("(),".indexOf(ch) != -1) {
                return 4;
            } else if (":.'! ".indexOf(ch) != -1) {
                return 3;
            } else {
                return 6;
            }
        } else if ((font == 2) || (font == 4)) {
            if ("w".indexOf(ch) != -1) {
                return 17;
            } else if ("@".indexOf(ch) != -1) {
                return 14;
            } else if ("akmqvxy&".indexOf(ch) != -1) {
                return 13;
            } else if ("ghnoru".indexOf(ch) != -1) {
                return 12;
            } else if ("bcdt4#".indexOf(ch) != -1) {
                return 11;
            } else if ("ejpsz?".indexOf(ch) != -1) {
                return 10;
            } else if (" i:.'!,".indexOf(ch) != -1) {
                return 5;
            } else if ("1*".indexOf(ch) != -1) {
                return 8;
            } else if ("-()".indexOf(ch) != -1) {
                return 7;
            } else if ("/".indexOf(ch) != -1) {
                return 6;
            } else {
                return 9;
            }
        } else {
            if ("mv@".indexOf(ch) != -1) {
                return 14;
            } else if ("t".indexOf(ch) != -1) {
                return 13;
            } else if ("ahrwxz&*".indexOf(ch) != -1) {
                return 12;
            } else if ("n/#".indexOf(ch) != -1) {
                return 11;
            } else if ("cefgkloqs40".indexOf(ch) != -1) {
                return 10;
            } else if ("bj38*".indexOf(ch) != -1) {
                return 8;
            } else if ("[]".indexOf(ch) != -1) {
                return 6;
            } else if ("1:,".indexOf(ch) != -1) {
                return 5;
            } else if ("i.'!".indexOf(ch) != -1) {
                return 4;
            } else {
                return 9;
            }

        }
    }

    /**
     * Upper and lower case share a cell: 'Q' and 'q' both give 16, row 1 column 6.
     */
    public static final int glyphIndex(char ch) {
        // position of a character in the font image, ten glyphs per row:
        // letters 0 to 25, digits 1 to 9 from 26, other characters from 35

        if (ch >= 'A' && ch <= 'Z') {
            return ch - 'A';
        } else if (ch >= 'a' && ch <= 'z') {
            return ch - 'a';
        } else if (ch >= '1' && ch <= '9') {
            return ch - '1' + 26;
        }
        // Sheet order continues after the digits: '0' is 35, ':' is 36 and space is 50. '?' gives
        // 47, which is row 4, column 7. A character the sheet lacks is drawn as a space.
        int at = "0:-()./&'@!,?*# ".indexOf(ch);
        return (at == -1 ? 15 : at) + 35;
    }
}
