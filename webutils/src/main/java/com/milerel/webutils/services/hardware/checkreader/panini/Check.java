/*
 * One scanned check: front and back image bytes plus its code line, built through Lombok's
 * builder.
 */
package com.milerel.webutils.services.hardware.checkreader.panini;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Check {
    private byte[] frontImage;
    private byte[] backImage;
    private String codeLine;
}
