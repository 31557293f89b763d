package ir.jallavan.rghapp.rubinoPostSlider;

/** What a tag on post media points at. */
public enum PostTagType {
    USER
}
