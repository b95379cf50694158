package com.melvovio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Part of the event server stand-in (EventServer): the map images. /maps/WxH/NAME.png is a floor
 * plan picture of that size, in a colour of its own for each name, with a grid every 100 pixels,
 * labelled with its coordinates, so that zoom levels and panning show.
 */
public class FloorPlanHandler {

    static void map(HttpExchange exchange) throws Exception {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String[] size = parts.length == 4 ? parts[2].split("x") : new String[0];
        if (size.length != 2 || !parts[3].endsWith(".png")) {
            EventServer.send(exchange, 404, "text/plain", "no such map".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((parts[3].hashCode() & 0xff) / 255f, 0.25f, 0.95f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 36));
        for (int x = 100; x < width; x += 100)
            g.fillRect(x - 2, 0, 4, height);
        for (int y = 100; y < height; y += 100)
            g.fillRect(0, y - 2, width, 4);
        for (int x = 0; x < width; x += 200)
            for (int y = 0; y < height; y += 200)
                g.drawString(x + "," + y, x + 8, y + 40);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        EventServer.send(exchange, 200, "image/png", png.toByteArray());
    }
}
