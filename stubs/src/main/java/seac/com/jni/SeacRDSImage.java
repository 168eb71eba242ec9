/*
 * Stand-in for the Seac reader SDK's image record (seac.com.jni.SeacRDSImage): one scanned side
 * of a document as encoded file bytes with its size and file format, filled by the stand-in
 * JAVASeacInterface.
 */
package seac.com.jni;

public class SeacRDSImage {

    public int width;
    public int height;
    /** The encoded image file. */
    public byte[] startaddr;
    /** The file format of startaddr, e.g. "TIFF". */
    public String filefmt;
}
