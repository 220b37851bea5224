import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Packed sprites. A pack's .p file holds its palette, three bytes (red, green, blue) a colour, and
 * its .d file one palette index a pixel, row by row.
 */
public final class SpriteLoader {

    /**
     * Returns null instead of throwing, like GameCanvas.loadImage, when the resource is missing.
     */
    public static final byte[] readBytes(String path) {
        try {
            // A missing resource gives a null stream; the exception that follows is caught and
            // null is returned.
            InputStream in = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = in.read()) != -1) {
                out.write(read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a width x height sprite from the pixels starting at dataOffset and the colours
     * starting at paletteOffset; pixels of the colour numbered transparent are left clear.
     * transform is a Sprite transform (0 to 7), as Image.createImage takes it.
     */
    public static final Image createImage(int width, int height, int colours, byte[] data, byte[] palette, int dataOffset, int transform,
            int paletteOffset, int transparent) {
        // The data array needs width * height bytes from dataOffset, and the new array starts all
        // zero.
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            // Unsigned, so up to 256 colours. Index 2 with paletteOffset 0 reads palette bytes 6,
            // 7 and 8.
            int index = data[dataOffset + i] & 0xff;
            // Skipped pixels stay 0, with alpha 0, which createRGBImage keeps because processAlpha
            // is true.
            if (index != transparent) {
                int p = paletteOffset + index * 3;
                rgb[i] = 0xff000000 | (palette[p] & 0xff) << 16 | (palette[p + 1] & 0xff) << 8 | palette[p + 2] & 0xff;
            }
        }
        // The whole image is copied as one region so that the transform applies to all of it.
        return Image.createImage(Image.createRGBImage(rgb, width, height, true), 0, 0, width, height, transform);
    }
}
