/*
 * The tests run processors against a canned reply through answering(). It gives each processor a
 * stream provider whose input yields the reply bytes and then throws IOException, and whose output
 * is discarded. The tests cover an incomplete reply, line reading that leaves the rest of the
 * stream, duration tokens, an SRangeAI read-then-build round trip, scan-group channel selection
 * and FIFO samples whose channel table reply is an error.
 */
package com.selrato.gstar.command;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selrato.gstar.app.TimeoutInput;
import com.selrato.gstar.monitor.GstarExquipment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link to the unit: reading a reply, parsing it and building the command back. */
@RunWith(RobolectricTestRunner.class)
public class CommandProcessorTest {

    /** Points the processor at a unit that sends the reply and then drops the link. */
    static <T extends CommandProcessor> T answering(T cp, String reply) {
        cp.setStreamProvider(new IOStreamProvider() {
            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            public InputStream getInputStream() {
                // Once the reply is used up, any further read throws, so a processor that wants
                // more than the reply fails at once instead of blocking.
                return new SequenceInputStream(new ByteArrayInputStream(reply.getBytes(UTF_8)), new InputStream() {
                    public int read() throws IOException {
                        throw new IOException("link dropped");
                    }
                });
            }

            public Object getLock() {
                return this;
            }

            public void release() {
            }
        });
        return cp;
    }

    @Test
    public void replyCutBeforeItsEndFailsTheCommand() {
        // The reply has no closing EN line, unlike the SRangeAI reply below, so reading runs on
        // into the dropped link.
        assertThrows(IOException.class, () -> answering(new SScan(), "EA\r\nSScan,1,100ms\r\n").process("SScan?"));
    }

    @Test
    public void linesAfterTheBannerStayForTheNextRead() throws Exception {
        InputStream in = new ByteArrayInputStream("banner\r\nnext\r\n".getBytes(UTF_8));
        // Two readers share one stream, and the second sees "next" only if the first took no more
        // than the first line.
        assertEquals("banner", new TimeoutInput(1, 1000, in).readLine());
        assertEquals("next", new TimeoutInput(1, 1000, in).readLine());
    }

    @Test
    public void monthIsThirtyDays() {
        CommandProcessor cp = new CommandProcessor();
        cp.setCurrentLine(Arrays.asList("2MONTH"), 0);
        // 2 × 30 days × 86,400,000 ms is 5,184,000,000 ms, beyond int range, hence the long
        // arithmetic.
        assertEquals(2L * 30 * 24 * 60 * 60 * 1000, cp.tokenMillis());
    }

    @Test
    public void gsRangeIsBuiltWithTheScalingUnitAndLowCutItWasReadWith() throws Exception {
        SRangeAI rai = answering(new SRangeAI(), "EA\r\n"
                + "SRangeAI,0001,GS,1-5V,Delta,10000,50000,0,0002,0,10000,'%',On,5\r\n"
                + "SRangeAI,0002,GS,1-5V,Off,10000,50000,0,,0,10000,'%',On,5\r\nEN\r\n");
        rai.process("SRangeAI?");
        // The first setting must rebuild to exactly the line it was read from. The second, with
        // Off and an empty field where the first has 0002, must still end with the same trailing
        // values.
        assertEquals("SRangeAI,0001,GS,1-5V,Delta,10000,50000,0,0002,0,10000,'%',On,5", new SRangeAI().buildCommand(rai.getSettings().get(0)));
        assertTrue(new SRangeAI().buildCommand(rai.getSettings().get(1)).endsWith(",0,10000,'%',On,5"));
    }

    @Test
    public void channelsOfNoScanGroupAreLeftOut() {
        SScanGroup.Setting groups = new SScanGroup.Setting();
        // Only module position (0,0) belongs to group 1, and of the three channels only "0001"
        // comes back.
        groups.moduleScangroupMap.put(new SScanGroup.ModulePos(0, 0), 1);
        assertEquals(Arrays.asList("0001"), SScanGroup.selectChannelsInScanGroup(Arrays.asList("0001", "0101", "A001"), groups, 1));
    }

    @Test
    public void failedChannelTableLeavesTheSamplesUnconverted() {
        GstarExquipment equipment = new GstarExquipment();
        // Every processor the equipment sets up gets an E1 reply instead of EA, so the single IO
        // sample is left out of the map.
        equipment.setCpSetupper(cp -> answering(cp, "E1 1:1:0\r\n"));
        FifoData sample = new FifoData();
        sample.setChannelType(FifoDataConst.ChannelType.IO);
        sample.setIoChannelNo(0, 0, 1);
        assertTrue(equipment.convertFifoDataToMap(Arrays.asList(sample)).isEmpty());
    }
}
