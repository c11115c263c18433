/*
 * Buffered stream that exposes count, the number of bytes written but not yet flushed.
 */
package pl.belrolor.rgbcross;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class SocketOutputStream extends BufferedOutputStream
{
    public SocketOutputStream(OutputStream out)
    {
        super(out);
    }

    public int getBufferSize()
    {
         return this.count;
    }
}
