/*
 * Groups the media types that put AI results into the TLRPC message model. Each concrete type
 * extends the abstract AiMediaMessage, which extends TLRPC.MessageMedia, so it fits wherever
 * message media is accepted.
 */
package ir.jallavan.ai.model;

import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import java.util.ArrayList;
import java.util.Map;

import org.melriria.tgnet.TLRPC;

public class Ai_messages {
	/**
	 * Shared base for every AI media type here; it adds no members of its own.
	 */
	public static abstract class AiMediaMessage extends TLRPC.MessageMedia {

	}

	/**
	 * Declares no fields, so only its class tells it apart from other media.
	 */
	public static class Ai_messageError extends AiMediaMessage {

	}

	public static class Ai_messageMediaChat extends AiMediaMessage {
		public String image;
		public String buttonText;
		public int buttonColor;
	}

	public static class Ai_messageMediaVodCastDetail extends AiMediaMessage {
		public String image;
		public String subtitle;
	}

	/**
	 * Row data rather than media; both list media types hold these in their items lists.
	 */
	public static class Ai_messageListItem {
		public String image, title, description;
		public int buttonColor;
		public String buttonText;
	}

	/**
	 * Keeps item rows together with an optional contact block and a call flag.
	 */
	public static class Ai_messageMediaVodVerticalList extends AiMediaMessage {
		public ArrayList<Ai_messageListItem> items = new ArrayList<>();
		public ContactContent contactContent;
		public boolean isCall;
	}
	/**
	 * Id lists for each content kind start empty, but both lookup maps start null and must be
	 * assigned before lookups.
	 */
	public static class Ai_messageMediaVodList extends AiMediaMessage {
		public ArrayList<Ai_messageListItem> items = new ArrayList<>();
		public ArrayList<MediaContent> medias = new ArrayList<>();
		public ArrayList<ChannelContent> channels = new ArrayList<>();
		public ArrayList<ProfileContent> profiles = new ArrayList<>();
		public Map<String, RubinoNewPostObject> hashtagPostsMap;
		public ArrayList<HashtagContent> hashtags = new ArrayList<>();
		public Map<String, VodMediaEntity> vodMediaEntitiesMap;
		public int type;
	}

	/**
	 * Pairs the image task reference with the PhotoSize used for display.
	 */
	public static class Ai_imageGeneratedMessage extends AiMediaMessage {
		public ImageContent imageContent;
		public TLRPC.PhotoSize generatedPhotoSize;
	}




	/**
	 * Declares no fields, so only its class identifies it.
	 */
	public static class Ai_messageMediaVod extends AiMediaMessage {

	}

}
