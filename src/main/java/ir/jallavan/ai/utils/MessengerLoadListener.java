/*
 * Base for messenger LoadListener callbacks that keeps the message id they were created for.
 */
package ir.jallavan.ai.utils;

import ir.aaap.messengercore.LoadListener;

public abstract class MessengerLoadListener<T> implements LoadListener<T> {
    protected long messageId;

    public MessengerLoadListener(long messageId) {
        this.messageId = messageId;
    }
}
