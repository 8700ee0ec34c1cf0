/*
 * Part of the cloud stand-in: the UX design recognition model. It takes the design's preview image and export JSON
 * (multipart) and answers with a result image and the layout JSON: here the JSON of the request as it came and a
 * blank one-pixel PNG (no model can be had here).
 */
package cloud;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

final class UxCvModel {
    private UxCvModel() {
    }

    static String recognize(CloudStandIn.Request request) {
        String json = part(request.body(), "json");
        if (json == null) {
            throw new IllegalArgumentException("no json part");
        }
        JSONObject reply = new JSONObject(true);
        reply.put("image", Base64.getEncoder().encodeToString(png()));
        reply.put("json", json.trim());
        return reply.toJSONString();
    }

    /** The text of the named part of a multipart body (the text between its headers and the next boundary). */
    private static String part(String body, String name) {
        int at = body.indexOf("name=\"" + name + "\"");
        if (at < 0) {
            return null;
        }
        int start = body.indexOf("\r\n\r\n", at);
        int boundaryStart = body.lastIndexOf("\r\n--", at);
        String boundary = boundaryStart < 0 ? body.substring(0, body.indexOf("\r\n"))
            : body.substring(boundaryStart + 2, body.indexOf("\r\n", boundaryStart + 2));
        int end = body.indexOf("\r\n" + boundary, start);
        return start < 0 || end < 0 ? null : body.substring(start + 4, end);
    }

    private static byte[] png() {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
