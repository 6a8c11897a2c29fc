// Stands in for the JDK-internal sun.misc.BASE64Encoder (absent on Android and JDK 9+), over java.util.Base64.
package sun.misc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {

    /** Base64 text broken into lines of 76 characters, as the JDK class wrote it. */
    public String encode(byte[] data) {
        return Base64.getMimeEncoder(76, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(data);
    }
}
