// Stand-in for the Morena SDK (eu.gnome.morena): receives the pages of a scan.
package eu.gnome.morena;

import java.io.File;

/**
 * Called on the transfer thread of {@code WIAScanner.startTransfer}. A flatbed transfer ends with
 * its one {@link #transferDone}; a feeder transfer calls {@link #transferDone} for each page and
 * ends with {@link #transferFailed} code 0 once the feeder is empty. A failure ends any transfer
 * with a non-zero code.
 */
public interface TransferDoneListener {

    /**
     * @param file the scanned page, an image file deleted once this method returns
     */
    void transferDone(File file);

    /**
     * @param code 0 when the feeder ran empty, otherwise the failure's HRESULT
     * @param message what happened
     */
    void transferFailed(int code, String message);
}
