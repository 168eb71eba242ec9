// Stand-in for the Morena SDK (SK.gnome.morena): the base failure of the Morena TWAIN layer.
package SK.gnome.morena;

/**
 * Raised when the Morena layer fails; {@link SK.gnome.twain.TwainException} narrows it to TWAIN.
 */
public class MorenaException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed, as the caller logs it
     */
    public MorenaException(String message) {
        super(message);
    }
}
