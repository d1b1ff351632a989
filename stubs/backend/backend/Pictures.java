// Stands in for the renderers behind the app's tile, image and chart servers: plain PNGs of the
// asked size (photos, agent photos, adverts, the tax chart in one solid colour each), and 256x256
// map tiles with the data's parcels (layer mu) or listing markers (layer mls) drawn as plain shapes.
package backend;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class Pictures {

    static byte[] plain(int width, int height, String path) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.35f, 0.8f));
        g.fillRect(0, 0, width, height);
        return png(image);
    }

    static byte[] tile(String layer, int z, int x, int y) throws Exception {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setStroke(new BasicStroke(2));
        for (JSONObject p : Backend.props.values()) {
            double lat = Double.parseDouble(p.getString("lat")), lng = Double.parseDouble(p.getString("lng"));
            if (layer.equals("mu") && p.has("parcel")) {
                JSONArray parcel = p.getJSONArray("parcel");
                Path2D outline = new Path2D.Double();
                for (int i = 0; i < parcel.length(); i++) {
                    double px = tileX(parcel.getJSONArray(i).getDouble(1), z, x), py = tileY(parcel.getJSONArray(i).getDouble(0), z, y);
                    if (i == 0) outline.moveTo(px, py);
                    else outline.lineTo(px, py);
                }
                outline.closePath();
                g.setColor(new Color(0, 102, 204, 160));
                g.draw(outline);
            } else if (layer.equals("mls") && p.has("status") && lat != 0) {
                String status = p.getString("status");
                g.setColor(status.equals("STACT") ? new Color(0x2e7d32) : status.equals("STCOS") ? new Color(0xef6c00)
                        : status.equals("STSOL") ? new Color(0xc62828) : Color.GRAY);
                g.fillOval((int) tileX(lng, z, x) - 5, (int) tileY(lat, z, y) - 5, 10, 10);
            }
        }
        return png(image);
    }

    // Web Mercator pixel within tile x (or y) at zoom z.
    static double tileX(double lng, int z, int x) {
        return (lng + 180) / 360 * 256 * (1 << z) - x * 256.0;
    }

    static double tileY(double lat, int z, int y) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * 256 * (1 << z) - y * 256.0;
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
