/*
 * Wraps an unbounded blocking queue of ServiceResponse messages that producers and the runner
 * thread share. getMessages hands out the queue itself so MessageRunner can block on take(), and
 * removeMessageType deletes queued entries by type and peer.
 */
package com.milerel.webutils.common;

import com.milerel.webutils.response.ServiceResponse;

import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

public final class MessageQueue {
    
    private final LinkedBlockingQueue<ServiceResponse> queue;

    protected MessageQueue() {
        this.queue = new LinkedBlockingQueue<>();
    }
    
    /**
     * Add to a queue to be sent to all consumers
     *
     * @param message the message to send
     */
    public void addMessage(ServiceResponse message) {
        this.queue.add(message);
    }
    
    public LinkedBlockingQueue<ServiceResponse> getMessages(){
        return this.queue;
    }
    
    protected void removeMessageType(String responseType, Long peer) {
        // The iterator of LinkedBlockingQueue tolerates concurrent adds and takes without throwing
        // ConcurrentModificationException.
        Iterator<ServiceResponse> iterator = this.queue.iterator();
        while (iterator.hasNext()) {
            
            ServiceResponse message = iterator.next();
            // Each queued message must have a non-null response type, or equals throws. A null
            // peer matches only messages whose peer is also null.
            if (message.getResponseType().equals(responseType) && Objects.equals(message.getPeer(), peer)) {
                iterator.remove();
            }
        }
    }
    
}
