/*
 * Keeps one shared instance that holds the subscribed AsyncContexts for server-sent-event streams
 * and long polls, plus the queue of outgoing messages. Requests register through subscribeStream
 * or subscribePoll, which set headers, content type and timeout on the request's AsyncContext
 * before adding it to asyncContexts. Producers call addMessage. One scheduled thread runs
 * MessageRunner, which takes messages from the queue and writes them to the registered contexts. A
 * context with a negative timeout is treated as a stream and stays registered; any other context
 * is a poll that is answered once and dropped.
 */
package com.milerel.webutils.common;

import com.milerel.webutils.common.settings.SettingsPersistence;
import com.milerel.webutils.response.GenericSuccessResponse;
import com.milerel.webutils.response.ServiceResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.Response;

/**
 * Message Exchange used for the event-stream implementation
 * 
 */
public final class MessageExchange {
    
    /**
     * Read from the persisted settings when the instance is built; setAllowStream later replaces
     * it for this instance only through the synchronized accessors.
     */
    private Boolean allowStream = SettingsPersistence.getInstance().getSettings().isAllowStream();

    private static final Logger LOG = Logger.getLogger(MessageExchange.class.getName());
    private static final ScheduledExecutorService EXECUTOR_SERVICE = Executors.newScheduledThreadPool(1);
    /**
     * Built during class initialization, before the static block below starts the runner, so
     * MessageRunner finds the instance already present.
     */
    private static MessageExchange instance = getInstance();
    
    public synchronized Boolean isAllowStream() {
        return allowStream;
    }

    public synchronized void setAllowStream(Boolean allowStream) {
        this.allowStream = allowStream;
    }
    
    static {
        // Zero delay and a one millisecond period. MessageRunner blocks on take(), and a
        // fixed-rate task never overlaps itself, so later runs wait rather than run concurrently.
        MessageExchange.EXECUTOR_SERVICE.scheduleAtFixedRate(new MessageRunner(), 0, 1, TimeUnit.MILLISECONDS);
        LOG.info("Begun Messaging Thread");
    }
    
    private final LinkedBlockingQueue<AsyncContext> asyncContexts = new LinkedBlockingQueue<>();
    private final MessageQueue messageQueue = new MessageQueue();
    
    /**
     * Register a consumer for messages
     *
     * @param comet the connection to register
     */
    public void subscribe(AsyncContext comet) {

        asyncContexts.add(comet);
        // Only stream contexts have a negative timeout (subscribeStream sets -1). Queuing a
        // GenericSuccessResponse gives the runner something to write at once, so the new stream
        // receives an event right away.
        if (comet.getTimeout() < 0){
            // Sending dummy message;
            MessageExchange.getInstance().addMessage(new GenericSuccessResponse());
        }

    }
    
    private void addHeaders(final AsyncContext comet){
        ((HttpServletResponse) comet.getResponse()).addHeader("Access-Control-Allow-Origin", "*");
        ((HttpServletResponse) comet.getResponse()).addHeader("Access-Control-Allow-Credentials", "true");
        ((HttpServletResponse) comet.getResponse()).addHeader("Access-Control-Allow-Headers",
                "origin, content-type, accept, authorization, Origin, Content-Type, Accept, Authorization");
        ((HttpServletResponse) comet.getResponse()).addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
    }
    
    /**
     * Add to a queue to be sent to all consumers
     *
     * @param message the message to send
     */
    public void addMessage(ServiceResponse message) {
        messageQueue.addMessage(message);
    }

    /**
     * @return the current instance of MessageExchange, Singleton Pattern
     */
    public static MessageExchange getInstance() {
        // The first call comes from the static field initializer, and later calls return that same
        // object.
        if (MessageExchange.instance == null) {
            synchronized (MessageExchange.class) {
                MessageExchange.instance = new MessageExchange();
            }
        }

        return instance;
    }


    // Some hints: Not really an ideal implementation; some threads might have already removed message. 
    // To support a more robust model should implement subscribe by session id, and send them to the correct Peers
    public static void clearMessages() {
        // Empties the shared queue. A message the runner has already taken is not affected.
        MessageExchange.instance.messageQueue.getMessages().clear();
    }

    public void removeMessageType(String responseType, Long peer) {
        // Delegates to the queue, which drops every queued message whose type and peer both match.
        messageQueue.removeMessageType(responseType, peer);
    }
    
    private MessageExchange() { }

    public void subscribeStream(final AsyncResponse asyncResponse, final HttpServletRequest request) {
        if (this.isAllowStream()){
            AsyncContext as = request.getAsyncContext();
            addHeaders(as);
            as.getResponse().setContentType("text/event-stream");
            as.getResponse().setCharacterEncoding("UTF-8");
            // -1 disables the container timeout and is also the marker MessageRunner uses to treat
            // this context as a stream.
            as.setTimeout(-1);
            subscribe(as);
        }else{
            // When streaming is disabled the request is answered at once with plain text and
            // nothing is registered.
            asyncResponse.resume(Response.ok().type("text/plain")
                                            .entity("Stream is disabled").build());
        }
        
    }
    
    
    public void subscribePoll(final AsyncResponse asyncResponse, final HttpServletRequest request) {
        AsyncContext as = request.getAsyncContext();
        addHeaders(as);
        as.getResponse().setContentType("application/json");
        as.getResponse().setCharacterEncoding("UTF-8");
        // 60_000 ms is 60 seconds. Because the timeout is non-negative, the runner treats this
        // context as a poll.
        as.setTimeout(60_000);
        subscribe(as);
    }

    public LinkedBlockingQueue<AsyncContext> getAsyncContexts() {
        return asyncContexts;
    }

    public MessageQueue getMessageQueue() {
        return messageQueue;
    }
    
    
}
