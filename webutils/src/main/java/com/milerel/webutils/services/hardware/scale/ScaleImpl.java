package com.milerel.webutils.services.hardware.scale;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.ScaleServiceRequest;
import com.milerel.webutils.response.ScaleResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 *
 * Implementation of the Scale interface that simulates scale device
 * responses with random weights.
 *
 */
public final class ScaleImpl implements Scale {

    private ScheduledExecutorService service;
    private ScaleImplRunnable runnable;

    public ScaleImpl(ScaleServiceRequest request) {

    }

    /**
     * Posts a random weight every 500 ms, starting 500 ms after the call, until stopRead or a later
     * beginRead shuts the scheduler down.
     */
    public void beginRead(ScaleServiceRequest request) throws ScaleException {
        if (service != null) {
            service.shutdown();
        }
        service = Executors.newScheduledThreadPool(1);
        runnable = new ScaleImplRunnable();
        runnable.setPeer(request.getPeer());
        service.scheduleAtFixedRate(runnable, 500, 500, TimeUnit.MILLISECONDS);
    }

    public void stopRead() throws ScaleException {
        // Prevents further runs and lets a run already in progress finish. Throws
        // NullPointerException if beginRead was never called.
        service.shutdown();
    }

    public void closePort() throws ScaleException {
        // NOT IMPLEMENTED
    }

    private static class ScaleImplRunnable implements Runnable {

        /**
         * Primitive long, so setPeer(null) throws NullPointerException on unboxing and getPeer
         * never returns null.
         */
        private long peer;

        @Override
        public void run() {
            ScaleResponse response = new ScaleResponse();
            response.setUnit("g");
            // Random weight in the range [0, 10) grams.
            response.setWeight(Math.random() * 10);
            response.setPeer(peer);
            MessageExchange.getInstance().removeMessageType(response.getResponseType(), response.getPeer());
            MessageExchange.getInstance().addMessage(response);
        }

        ScaleImplRunnable() {}

        /**
         * @return the peer
         */
        Long getPeer() {
            return peer;
        }

        /**
         * @param peer the peer to set
         */
        void setPeer(Long peer) {
            this.peer = peer;
        }
    }

}
