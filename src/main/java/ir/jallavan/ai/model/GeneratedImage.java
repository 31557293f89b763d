/*
 * Image result: error and safety flags, image, task id, photo size.
 */
package ir.jallavan.ai.model;

import org.melriria.tgnet.TLRPC;

public class GeneratedImage {

    public boolean isError;
    public boolean isSafe;
    public String image, taskId;
    public TLRPC.PhotoSize imageSize;

}
