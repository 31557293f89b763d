package ir.velsavan.iptv.model;

/**
 * Upload requests of the social network.
 */
public class RubinoRequestUploadFileInput {

    /** The kind of file to upload. */
    public enum FileType {
        Picture,
        Video
    }
}
