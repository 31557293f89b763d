package ir.velsavan.iptv.model;

/**
 * A colour of a story widget as components 0..255; alpha defaults to opaque.
 */
public class ColorObject {

    public int red;
    public int green;
    public int blue;
    public int alpha = 255;

    public ColorObject(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
