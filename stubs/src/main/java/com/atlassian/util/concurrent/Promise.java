// Stand-in for the wiki server's promise: a future of a REST client's answer.
package com.atlassian.util.concurrent;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;

public class Promise<T> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<T> {
    public Promise(ListenableFuture<T> future) {
        super(future);
    }
}
