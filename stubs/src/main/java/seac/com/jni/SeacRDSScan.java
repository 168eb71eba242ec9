/*
 * Stand-in for the Seac reader SDK's scan record (seac.com.jni.SeacRDSScan): the code line of one
 * document as zero-padded bytes and its image slots, filled by the stand-in JAVASeacInterface:
 * the front goes in slot 0 and the back in slot 2 (slots 1 and 3, the reader's second camera
 * pass, stay empty in the stand-in).
 */
package seac.com.jni;

public class SeacRDSScan {

    public byte[] CodeLine = new byte[128];
    public SeacRDSImage[] rdsi = new SeacRDSImage[4];
}
