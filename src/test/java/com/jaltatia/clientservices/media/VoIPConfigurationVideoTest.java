/*
 * Plain JUnit test of the video VoIP configuration: its default values, a setter, and equals.
 * equals compares field by field, treats a null and a set DSCP precedence configuration as
 * different in either direction, and rejects an object of another type.
 */
package com.jaltatia.clientservices.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jaltatia.clientservices.common.Layer2PriorityMarking;

import org.junit.Test;

public class VoIPConfigurationVideoTest {

    @Test
    @SuppressWarnings("deprecation")
    public void holdsDefaultsAndOverridesAndComparesByValue() {
        VoIPConfigurationVideo config = new VoIPConfigurationVideo();
        assertTrue(config.isEnabled());
        assertEquals(34, config.getDscpVideo());
        assertEquals(1536, config.getMinPortRange());
        assertEquals(2047, config.getMaxPortRange());
        assertEquals(1280, config.getAnyNetworkBandwidthLimitKbps());
        assertEquals(512, config.getCellularNetworkBandwidthLimitKbps());
        assertSame(BfcpTransportMode.DISABLED, config.getBfcpTransportMode());
        // getBfcpMode gives the transport mode's name as a string.
        assertEquals("DISABLED", config.getBfcpMode());
        assertEquals("GOOGLE", config.getCongestionControlAlgorithm());
        assertEquals("MAX_AUTO", config.getMaxVideoResolution());
        assertEquals("NONE", config.getForwardErrorCorrection());
        assertSame(VideoCodecVendor.RADVISION, config.getVideoCodecVendor());
        assertSame(Layer2PriorityMarking.BEST_EFFORT, config.getLayer2Marking());
        // No DSCP precedence configuration by default, while the layer-2 marking has one.
        assertNull(config.getDSCPPrecedenceConfiguration());

        VoIPConfigurationVideo other = new VoIPConfigurationVideo();
        assertTrue(config.equals(other));
        other.setDscpVideo(46);
        assertEquals(46, other.getDscpVideo());
        assertFalse(config.equals(other));
        // DSCP is put back so that only the precedence configuration differs in the next check.
        other.setDscpVideo(34);
        other.setDSCPPrecedenceConfiguration(new DSCPPrecedenceConfiguration());
        assertFalse(config.equals(other));
        // Checked in both directions, so neither a null on this side nor on the other compares
        // equal.
        assertFalse(other.equals(config));
        config.setDSCPPrecedenceConfiguration(new DSCPPrecedenceConfiguration());
        assertTrue(config.equals(other));
        other.setLayer2Marking(null);
        assertFalse(config.equals(other));
        other.setLayer2Marking(Layer2PriorityMarking.BEST_EFFORT);
        // The marking is restored first so the H.264 high profile flag alone makes the difference;
        // its default is therefore not false.
        other.setH264HighProfileEnabled(false);
        assertFalse(config.equals(other));
        assertFalse(config.equals("video"));
    }
}
