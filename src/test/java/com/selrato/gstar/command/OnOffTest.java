/*
 * Checks that OnOff accepts the exact wire tokens On and Off but gives null for lowercase "on" or
 * null. It also checks that only ON is active.
 */
package com.selrato.gstar.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrato.gstar.command.CommandProcessor.OnOff;

import org.junit.Test;

public class OnOffTest {
    @Test
    public void mapsExactWireTokens() {
        assertEquals(OnOff.ON, OnOff.getFromCommandType("On"));
        assertEquals(OnOff.OFF, OnOff.getFromCommandType("Off"));
        assertNull(OnOff.getFromCommandType("on"));
        assertNull(OnOff.getFromCommandType(null));
        assertTrue(OnOff.ON.isActive());
        assertFalse(OnOff.OFF.isActive());
        assertEquals("On", OnOff.ON.commandStr);
    }
}
