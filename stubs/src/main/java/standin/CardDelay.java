/*
 * Part of the stand-in card terminals: how long a purchase or sale waits for the card, in ms.
 */
package standin;

final class CardDelay {

    private long millis;

    CardDelay(long millis) {
        this.millis = millis;
    }

    synchronized void set(long millis) {
        this.millis = millis;
        notifyAll();
    }

    /**
     * Waits the delay from now; a new delay set meanwhile counts from the same start.
     */
    synchronized void await() throws InterruptedException {
        long start = System.currentTimeMillis();
        long left;
        while ((left = start + millis - System.currentTimeMillis()) > 0) {
            wait(left);
        }
    }
}
