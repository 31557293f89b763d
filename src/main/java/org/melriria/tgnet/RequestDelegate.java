package org.melriria.tgnet;

/** Receives the answer of a request: either a response or an error, the other one is null. */
public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
