import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawing. Font 1 is small, fonts 2 and 4 are wide, and any other value is medium.
 * Glyphs are cut out of a sheet that holds ten per row.
 */
public final class FontRenderer {

    public static Image smallFontImage;
    public static Image highlightFontImage;
    public static Image wideFontImage;
    public static Image mediumFontImage;
    public static int smallCharWidth = 7;
    public static int smallCharHeight = 9;
    public static int wideCharWidth = 17;
    public static int wideCharHeight = 13;
    public static int mediumCharWidth = 14;
    public static int mediumCharHeight = 19;
    public static int highlightIndex = 0;

    static {
        try {
            smallFontImage = Image.createImage("/SmallChars.png");
            highlightFontImage = Image.createImage("/MediumChars.png");
        } catch (Exception ex) {
        }
    }

    /**
     * No lowercasing happens here, so widths match drawText only for text with no upper-case
     * letters.
     */
    public static final int measureText(String s, int font) {
        int _len = 0;
        int l = s.length();
        for (int i = 0; i < l; i++) {
            _len += charAdvance(s.charAt(i), font);
        }
        return _len;
    }

    public static final void drawText(String s, int x, int y, int font, int align, int highlight) {
        // The default clip is the whole 240x320 screen.
        drawTextInClip(s, x, y, font, align, highlight, 0, 0, 240, 320);
    }

    public static final void drawTextInClip(String s, int x, int y, int font, int align, int highlight, int clipX, int clipY, int clipWidth, int clipHeight) {
        int _x = 0;
        int _y = 0;
        String lowerStr = s.toLowerCase();
        int _initX = 0;

        // Align 0 treats x as the left edge, 1 as the centre and any other value as the right
        // edge. Right alignment shifts one pixel further left.
        if (align == 2) {
            x--;
        }

        _initX = x;

        int l = lowerStr.length();
        int _dest_x = 0;

        // Each highlighted call moves the highlight on by one character. It can reach l, which
        // leaves no character lit for one frame, before wrapping: for "ab" it runs 1, 2, 0, 1.
        if ((highlight == 1) && (font == 2)) {
            highlightIndex++;
            if (highlightIndex > l) {
                highlightIndex = 0;
            }
        }

        // After this loop x is the end position, so x - _initX is the text width. Centring a
        // 40-pixel string places _x at _initX - 20.
        for (int i = 0; i < l; i++) {
            x += charAdvance(lowerStr.charAt(i), font);
        }

        if (align == 0) {
            _x = _initX;
        } else if (align == 1) {
            _x = _initX - (x - _initX) / 2;
        } else {
            _x = _initX - (x - _initX);
        }

        for (int i = 0; i < l; i++) {
            // off / 10 is the sheet row and off % 10 the column. For 'm', off is 12, giving row 1
            // and column 2. In font 1 the sheet is drawn at _x - 14, y - 9, so the clip window
            // shows only that glyph.
            int off = glyphIndex(lowerStr.charAt(i));
            int adv = charAdvance(lowerStr.charAt(i), font);
            int multi = (off / 10);
            // Only the clip origin is clamped to the clip rectangle. The sheet offset still uses
            // the unclamped _x and y, so a partly hidden glyph stays aligned.
            if (_x < clipX) {
                _dest_x = clipX;
            } else {
                _dest_x = _x;
            }
            if (y < clipY) {
                _y = clipY;
            } else {
                _y = y;
            }

            // Glyphs starting right of 240 or below 320 are not drawn, but _x still advances past
            // them.
            if ((_x < 240) && (y < 320)) {
                int w = 0;
                int h = 0;

                if (font == 1) {
                    // The width is cut at the clip's right edge, and glyphs starting left of clipX
                    // lose their hidden part. A width or height of zero or less means the glyph
                    // lies wholly outside and is skipped.
                    if (_x + smallCharWidth > (clipX + clipWidth)) {
                        w = (clipX + clipWidth) - _x;
                        if (w > clipWidth) {
                            w = clipWidth;
                        }
                    } else {
                        if (_x < clipX) {
                            w = smallCharWidth + _x - clipX;
                        } else {
                            w = smallCharWidth;
                        }

                    }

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
                        GameCanvas.graphics.setClip(_dest_x, _y, w, h);
                        GameCanvas.graphics.drawImage(smallFontImage, _x - (off - multi * 10) * smallCharWidth, y - multi * smallCharHeight, Graphics.LEFT | Graphics.TOP);
                    }
                } else if ((font == 2) || (font == 4)) {
                    if (_x + wideCharWidth > (clipX + clipWidth)) {
                        w = (clipX + clipWidth) - _x;
                        if (w > clipWidth) {
                            w = clipWidth;
                        }
                    } else {
                        if (_x < clipX) {
                            w = wideCharWidth + _x - clipX;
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
                        GameCanvas.graphics.setClip(_dest_x, _y, w, h);
                        // Font 2 with highlight 0 draws every character from highlightFontImage.
                        // With highlight 1 only the character at highlightIndex uses it. Font 4
                        // always uses wideFontImage.
                        if ((font == 2) && ((highlight == 0) || (highlightIndex == i))) {

                            GameCanvas.graphics.drawImage(highlightFontImage, _x - (off - multi * 10) * wideCharWidth, y - multi * wideCharHeight, Graphics.LEFT | Graphics.TOP);

                        } else {

                            GameCanvas.graphics.drawImage(wideFontImage, _x - (off - multi * 10) * wideCharWidth, y - multi * wideCharHeight, Graphics.LEFT | Graphics.TOP);

                        }
                    }

                } else {
                    if (_x + mediumCharWidth > (clipX + clipWidth)) {
                        w = clipX + clipWidth - _x;
                        if (w > clipWidth) {
                            w = clipWidth;
                        }
                    } else {
                        if (_x < clipX) {
                            w = mediumCharWidth + _x - clipX;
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
                        GameCanvas.graphics.setClip(_dest_x, _y, w, h);
                        GameCanvas.graphics.drawImage(mediumFontImage, _x - (off - multi * 10) * mediumCharWidth, y - multi * mediumCharHeight, Graphics.LEFT | Graphics.TOP);
                    }

                }
            }
            _x += adv;

        }

        // The full-screen clip is restored so later drawing is not confined to the last glyph.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Advances can be narrower than the sheet cell, as in font 1 where most letters step 6 inside
     * a 7-wide cell. Lists are checked in order and the first match wins, so '*' in the medium
     * font gives 12.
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
