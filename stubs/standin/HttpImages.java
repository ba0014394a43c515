/*
 * Part of the stand-in for the game's web API (see HttpStandIn): the pictures it serves, drawn with java.awt
 * in headless mode: the captcha showing its text, a player's default picture and the login banner.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

final class HttpImages {
    private HttpImages() {
    }

    static byte[] captcha(String text) throws IOException {
        BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image, new Color(0xF4F4E8));
        Random r = new Random();
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + r.nextInt(80), 150 + r.nextInt(80), 150 + r.nextInt(80)));
            g.drawLine(r.nextInt(150), r.nextInt(50), r.nextInt(150), r.nextInt(50));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int i = 0; i < text.length(); i++) {
            g.setColor(new Color(r.nextInt(90), r.nextInt(90), 60 + r.nextInt(90)));
            g.drawString(text.substring(i, i + 1), 12 + i * 26, 34 + r.nextInt(8));
        }
        return encode(image, g, "png");
    }

    /**
     * A square of the account's colour with its initial, for a player who uploaded no picture.
     */
    static byte[] avatar(String login, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image, new Color(Color.HSBtoRGB((login.hashCode() & 0xFF) / 255f, 0.5f, 0.9f)));
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 2 / 3));
        String initial = login.substring(0, 1).toUpperCase();
        g.drawString(initial, (size - g.getFontMetrics().stringWidth(initial)) / 2, size * 3 / 4);
        return encode(image, g, "png");
    }

    static byte[] banner(int width, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, width * 10 / 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image, new Color(0x2E7D32));
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, image.getHeight() / 2));
        g.drawString("Dominoes", image.getHeight() / 3, image.getHeight() * 2 / 3);
        return encode(image, g, format);
    }

    private static Graphics2D start(BufferedImage image, Color background) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return g;
    }

    private static byte[] encode(BufferedImage image, Graphics2D g, String format) throws IOException {
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
