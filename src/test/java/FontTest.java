/*
 * Draws text with the BitmapFont that GameCanvas holds as fontRenderer onto a 320 x 60 black image
 * and measures the inked area, checking centring with spaces, that drawTextWide places text the
 * same with or without a leading '|', and that heightOf adds one font height per line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's font, as GameCanvas loads it, drawn onto a black picture. */
public class FontTest {
    /**
     * Shared by all tests; set once in startGame after the game reaches its menu.
     */
    static BitmapFont font;

    @BeforeClass
    public static void startGame() {
        Game.startToMenu();
        font = (BitmapFont) Game.get("fontRenderer");
    }

    @Test
    public void centredTextWithSpacesIsCentred() {
        Image image = blank();
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, and x 160 is the image's middle column.
        font.drawText(image.getGraphics(), "a b c d e f g h i j k", 160, 10, 17);
        int[] ink = ink(image);
        int left = 160 - ink[0];
        // ink[1] is the last inked column, so adding 1 counts it; ink from 150 to 169 gives left
        // 10 and right 10.
        int right = ink[1] + 1 - 160;
        assertTrue("left " + left + ", right " + right, Math.abs(left - right) <= 2);
    }

    @Test
    public void wideTextKeepsItsPlaceAndALeadingBreakKeepsItsRow() {
        // The scrolling credits draw each line of their text, '|' first, into a row of its own.
        Image plain = blank();
        font.drawTextWide(plain.getGraphics(), "abc", 40, 10, 20, false);
        Image led = blank();
        font.drawTextWide(led.getGraphics(), "|abc", 40, 10, 20, false);
        assertEquals(40, ink(plain)[0]);
        // The whole box must match, so the '|' may move the text neither down a row nor sideways.
        assertArrayEquals(ink(plain), ink(led));
    }

    @Test
    public void textHeightCountsEveryLine() {
        assertEquals(font.height, font.heightOf("One line"));
        // One '|' makes two lines, so the height doubles.
        assertEquals(2 * font.height, font.heightOf("One line|and another"));
    }

    static Image blank() {
        Image image = Image.createImage(320, 60);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, 60);
        return image;
    }

    // The leftmost, rightmost, top and bottom inked pixel.
    static int[] ink(Image image) {
        // getRGB fills row by row, so index i is column i % 320 and row i / 320.
        int[] rgb = new int[320 * 60];
        image.getRGB(rgb, 0, 320, 0, 0, 320, 60);
        // Each start value lies past its edge, so an image with no ink returns {320, -1, 60, -1}.
        int[] ink = {320, -1, 60, -1};
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off, so any colour other than black counts as ink.
            if ((rgb[i] & 0xffffff) != 0) {
                ink[0] = Math.min(ink[0], i % 320);
                ink[1] = Math.max(ink[1], i % 320);
                ink[2] = Math.min(ink[2], i / 320);
                ink[3] = Math.max(ink[3], i / 320);
            }
        }
        return ink;
    }
}
