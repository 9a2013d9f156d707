/*
 * BlockingQueue subtype adding no methods; BoundedBlockingQueue implements it.
 */
package com.alvilin.a.queue;

import java.util.concurrent.BlockingQueue;

public interface BlockingQueueExt<E> extends BlockingQueue<E> {
}
