// Stand-in for the Morena SDK (SK.gnome.twain): the failure a TWAIN source operation reports.
package SK.gnome.twain;

import SK.gnome.morena.MorenaException;

/**
 * A failed TWAIN operation. The message ends with "(result, condition)" as TWAIN names them, e.g.
 * "Can't open source (FAILURE, OPERATIONERROR)" when the source is gone.
 */
public class TwainException extends MorenaException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the operation and its TWAIN result and condition
     */
    public TwainException(String message) {
        super(message);
    }
}
