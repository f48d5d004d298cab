// Stand-in for the wiki server's email test data: a page in the test space and two small images.
package com.atlassian.confluence.it;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class TestData {
    public final Space space = Space.TEST;
    public final Page page = new Page(space, "Test Page");
    public final Attachment image = image("test-image.png", 0xff0000);
    public final Attachment image2 = image("test-image-2.png", 0x0000ff);

    private static Attachment image(String filename, int rgb) {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Attachment.builder().filename(filename).contentType("image/png").data(out.toByteArray()).build();
    }
}
