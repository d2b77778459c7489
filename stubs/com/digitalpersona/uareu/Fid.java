// Stand-in for the U.are.U reader SDK (com.digitalpersona.uareu), which no registry serves.
package com.digitalpersona.uareu;

/** A captured fingerprint image: one view of 8-bit gray pixels, row by row. */
public class Fid {

    public enum Format {
        ANSI_381_2004
    }

    /** One view of the image. */
    public static class Fiv {
        private final byte[] imageData;
        private final int width;
        private final int height;

        Fiv(byte[] imageData, int width, int height) {
            this.imageData = imageData;
            this.width = width;
            this.height = height;
        }

        public byte[] getImageData() {
            return imageData;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final Fiv[] views;
    private final int dpi;

    Fid(byte[] pixels, int width, int height, int dpi) {
        this.views = new Fiv[] {new Fiv(pixels, width, height)};
        this.dpi = dpi;
    }

    public Fiv[] getViews() {
        return views;
    }

    int getDpi() {
        return dpi;
    }
}
