/*
 * Delivers one queued message per run to the subscribed AsyncContexts. It blocks until a message
 * is available, then writes it as a server-sent event to each stream context and as a single JSON
 * body to each poll context, completing and unregistering each poll. Subscribers whose write fails
 * are removed. If no subscriber received the message, it is put back at the tail of the queue for
 * a later run.
 */
package com.milerel.webutils.common;

import com.milerel.webutils.response.ServiceResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.AsyncContext;

public final class MessageRunner implements Runnable{
    
    private static final Logger LOG = Logger.getLogger(MessageRunner.class.getName());
    
    @Override
    public void run() {
        // A new mapper is built for every message.
        ObjectMapper mapper = new ObjectMapper();

        // Becomes true once any subscriber receives the message, and decides whether the finally
        // block requeues it.
        Boolean wasSent = false;
        ServiceResponse message = null;
        try {
            //get the next message (blocking!)
            message = MessageExchange.getInstance().getMessageQueue().getMessages().take();
            //iterate through all the clients and send the message
            Iterator<AsyncContext> iter = MessageExchange.getInstance().getAsyncContexts().iterator();
            while (iter.hasNext()) {
                final AsyncContext next = iter.next();
                try {
                    
                        if (next.getTimeout()<0) {
                            
                            try {
                                // the writer stays open so the event stream keeps going
                                PrintWriter writer = next.getResponse().getWriter();
                                //fyi - there are only four fields in the event stream spec
                                writer.println("id: " + String.valueOf(message.getPeer()));
                                // Tells the browser to wait 500 ms before reconnecting if the
                                // stream drops.
                                writer.println("retry: 500");
                                //data must begin with "data:"
                                writer.println("data: " + mapper.writeValueAsString(message));
                                //end with two newline chars
                                writer.println();
                                writer.flush();
                                //flush buffer back to client
                                next.getResponse().flushBuffer();
                                // The writer keeps its errors to itself; a closed stream shows here
                                if (writer.checkError()) {
                                    // Routes a silent writer failure into the same removal path as
                                    // a thrown IOException.
                                    throw new IOException("Stream closed by the client");
                                }
                                wasSent = true;
                            } catch (IOException ex) {
                                // The client is gone, so the context is dropped without logging.
                                iter.remove();
                            } catch (IllegalStateException ex) {
                                LOG.severe(ex.getMessage());
                                iter.remove();
                            }
                            // A stream that was written successfully stays registered, and
                            // continue keeps it out of the poll path.
                            continue;
                        }
                        
                            // A non-pollable message leaves poll contexts registered and
                            // untouched, so they wait for a later message.
                            if (message.isPollable()) {
                                try {
                                    next.getResponse().getWriter().println(mapper.writeValueAsString(message));
                                    next.getResponse().getWriter().flush();
                                    next.getResponse().flushBuffer();
                                    // Completing ends the long-poll response. The context is
                                    // removed in finally whether or not the write succeeded.
                                    next.complete();
                                    wasSent = true;
                                } catch (IOException | IllegalStateException ex) {
                                    LOG.severe(ex.getMessage());
                                } finally {
                                    iter.remove();
                                }
                                
                            }
                            
                        
                    
                } catch (Throwable t) {
                    // Any other failure for this subscriber drops it, and delivery continues with
                    // the rest.
                    LOG.severe(t.getMessage());
                    iter.remove();
                }

            }
        } catch (Throwable t) {
            LOG.severe(t.getMessage());
            // The finally block still runs after this return, so a message that was taken but not
            // delivered is requeued.
            return;
        } finally {
            // For example, with no subscribers, or only poll subscribers and a non-pollable
            // message, nothing is sent, so the message returns to the tail of the queue and a
            // later run takes it again.
            if (!wasSent && message != null) {
                MessageExchange.getInstance().addMessage(message);
            }
            
        }
               
    }
    
}
