package palio.pelements.buffered;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

/** A buffered image, sent as PNG. */
public class PBufferedImage extends PBufferedResource {

    private final BufferedImage image;

    /**
     * @param lifetime minutes the image is kept (see PBufferedResource)
     * @param fileName the file name sent with it, or null
     */
    public PBufferedImage(int lifetime, String fileName, BufferedImage image) {
        super(lifetime, fileName);
        this.image = image;
    }

    @Override
    public void output(HttpServletResponse response) throws IOException {
        // Encoded into memory first so the exact Content-Length is known before the body starts,
        // and an encoding failure is thrown before any header or byte is sent.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        response.setContentType("image/png");
        // A null file name sends a bare "inline" with no filename part.
        response.setHeader("Content-disposition", fileName != null ? "inline; filename=" + fileName : "inline");
        response.setContentLength(png.size());
        OutputStream out = response.getOutputStream();
        png.writeTo(out);
        out.flush();
    }
}
