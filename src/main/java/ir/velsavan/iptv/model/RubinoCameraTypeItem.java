package ir.velsavan.iptv.model;

/**
 * The modes of the social network's camera screen.
 */
public class RubinoCameraTypeItem {

    /** What the camera makes: a post, a story, a reel, a live, or a single photo. */
    public enum RubinoCameraTypeEnum {
        post,
        story,
        reel,
        live,
        takePhoto
    }
}
