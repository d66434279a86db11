/*
 * Stub server part: draws one 256 px web-mercator map tile (x/y/z as osmdroid asks for it) from map
 * data: WKT polygons ("POLYGON ((lng lat, ...))") and streets (lists of [lng, lat]).
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

public class TileDrawer {
    static final int SIZE = 256;

    private final int x, y, z;
    private final BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
    private final Graphics2D g = image.createGraphics();

    public TileDrawer(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /** Pixel x of a longitude inside this tile. */
    double px(double lng) {
        return ((lng + 180) / 360 * (1 << z) - x) * SIZE;
    }

    /** Pixel y of a latitude inside this tile. */
    double py(double lat) {
        double r = Math.toRadians(lat);
        return ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z) - y) * SIZE;
    }

    Path2D polygon(String wkt) {
        Path2D path = new Path2D.Double();
        String inner = wkt.substring(wkt.indexOf("((") + 2, wkt.lastIndexOf("))"));
        boolean first = true;
        for (String point : inner.split(",")) {
            String[] lngLat = point.trim().split("\\s+");
            double px = px(Double.parseDouble(lngLat[0])), py = py(Double.parseDouble(lngLat[1]));
            if (first) path.moveTo(px, py);
            else path.lineTo(px, py);
            first = false;
        }
        path.closePath();
        return path;
    }

    private boolean visible(Path2D path) {
        return path.getBounds2D().intersects(new Rectangle2D.Double(0, 0, SIZE, SIZE));
    }

    /** The base map: land, district areas and streets. */
    public void base(List<JsonObject> districts, List<JsonObject> streets) {
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, SIZE, SIZE);
        for (JsonObject district : districts) {
            Path2D path = polygon(district.get("WKT").getAsString());
            g.setColor(new Color(0xE4DDCB));
            g.fill(path);
            g.setColor(new Color(0xA09880));
            g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{6f, 4f}, 0f));
            g.draw(path);
        }
        float width = (float) Math.max(1, Math.min(14, 0.00012 * SIZE * (1 << z) / 360));
        for (int casing = 1; casing >= 0; casing--) {
            for (JsonObject street : streets) {
                Path2D line = new Path2D.Double();
                boolean first = true;
                for (JsonElement p : street.getAsJsonArray("Points")) {
                    double px = px(p.getAsJsonArray().get(0).getAsDouble()), py = py(p.getAsJsonArray().get(1).getAsDouble());
                    if (first) line.moveTo(px, py);
                    else line.lineTo(px, py);
                    first = false;
                }
                g.setColor(casing == 1 ? new Color(0xB8B0A0) : Color.WHITE);
                g.setStroke(new BasicStroke(width + casing * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(line);
            }
        }
    }

    /** Parcels: filled outlines, numbered from zoom 17 on. */
    public void parcels(List<JsonObject> parcels) {
        for (JsonObject parcel : parcels) {
            Path2D path = polygon(parcel.get("WKT").getAsString());
            if (!visible(path)) continue;
            g.setColor(new Color(244, 177, 131, 110));
            g.fill(path);
            g.setColor(new Color(0x8B4513));
            g.setStroke(new BasicStroke(z >= 16 ? 2f : 1f));
            g.draw(path);
            if (z >= 17) {
                String code = parcel.get("Code").getAsString();
                Rectangle2D b = path.getBounds2D();
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
                g.drawString(code.substring(code.lastIndexOf('-') + 1), (float) b.getCenterX() - 4, (float) b.getCenterY() + 4);
            }
        }
    }

    /** Building footprints. */
    public void buildings(List<JsonObject> buildings) {
        for (JsonObject building : buildings) {
            Path2D path = polygon(building.get("WKT").getAsString());
            if (!visible(path)) continue;
            g.setColor(new Color(120, 110, 100, 150));
            g.fill(path);
            g.setColor(new Color(0x505050));
            g.setStroke(new BasicStroke(1f));
            g.draw(path);
        }
    }

    public byte[] png() throws Exception {
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
