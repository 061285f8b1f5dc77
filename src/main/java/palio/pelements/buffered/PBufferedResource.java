package palio.pelements.buffered;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * A resource made on the fly (e.g. a barcode image) and held for a while in the instance's buffer
 * (Instance.getPBuffer()) until html.imgbuff serves it.
 */
public abstract class PBufferedResource {

    /** When the resource expires (ms since the epoch), or 0 when it does not expire by itself. */
    private final long expireTime;
    /** The file name sent in Content-disposition, or null. */
    protected final String fileName;

    /**
     * @param lifetime minutes the resource is kept; 0 or less: as long as the buffer keeps it
     * @param fileName the file name sent with it, or null
     */
    protected PBufferedResource(int lifetime, String fileName) {
        // 60000L makes the product a long, so large lifetimes cannot overflow an int; e.g. a
        // lifetime of 5 expires 300000 ms from now.
        this.expireTime = lifetime > 0 ? System.currentTimeMillis() + 60000L * lifetime : 0;
        this.fileName = fileName;
    }

    /** Whether the resource's lifetime is over. */
    public boolean isExpired() {
        // An expire time of 0 never expires here; otherwise the resource is expired only once the
        // clock is strictly past it.
        return expireTime > 0 && System.currentTimeMillis() > expireTime;
    }

    /** Sends the resource as the whole response. */
    public abstract void output(HttpServletResponse response) throws IOException;
}
