package org.melriria.tgnet;

/** Base of every request and answer object that goes through a {@link RequestDelegate}. */
public class TLObject {

    public TLObject() {
    }
}
