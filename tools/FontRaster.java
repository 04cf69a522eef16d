/*
 * Prints the font metrics and a one-bit bitmap of each requested code point, drawn with Java2D at
 * the given name, style and size. The probe image exists only to obtain FontMetrics. Each glyph
 * then gets its own image, its advance wide and ascent+descent tall, with the baseline at row
 * ascent.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Rasterises characters of a standard font for tools/gendata.py (run headless with
 * `java tools/FontRaster.java NAME STYLE SIZE CODEPOINT...`). Prints "M ascent descent", then per
 * character "G codepoint advance" followed by ascent+descent rows of '0'/'1' (advance columns).
 */
public class FontRaster {
    public static void main(String[] args) {
        Font font = new Font(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        StringBuilder out = new StringBuilder();
        out.append("M ").append(ascent).append(' ').append(descent).append('\n');
        for (int i = 3; i < args.length; i++) {
            int cp = Integer.parseInt(args[i]);
            String s = new String(Character.toChars(cp));
            // A zero width, as for a character with no advance, would make the BufferedImage
            // constructor throw, so at least one column is kept.
            int adv = Math.max(1, fm.stringWidth(s));
            BufferedImage img = new BufferedImage(adv, ascent + descent, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            // Antialiasing is off, so each pixel is either fully drawn or empty rather than partly
            // transparent, and the alpha cut at 128 below turns it into 1 or 0.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(s, 0, ascent);
            g.dispose();
            out.append("G ").append(cp).append(' ').append(adv).append('\n');
            for (int y = 0; y < ascent + descent; y++) {
                for (int x = 0; x < adv; x++) {
                    out.append((img.getRGB(x, y) >>> 24) >= 128 ? '1' : '0');
                }
                out.append('\n');
            }
        }
        System.out.print(out);
    }
}
