package pl.belrolor.rgbcross;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Displays and spots, end to end against the stand-in. */
public class DisplaysTest extends JobHarness {
    @Test
    public void addByIpChecksAddsAndSynchronises() throws Exception {
        addStandIn();
        assertEquals(1, Globals.com.modules.size());
        assertEquals(0, Globals.com.currentDisplay);
        assertEquals("OFF", Globals.com.modules.get(0).CComp.cards.get(0).title);
    }
}
