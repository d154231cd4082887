/*
 * Plain unit checks of StringUtils text helpers: folding of special letters, lower-casing,
 * splitting of URL queries and prefix matching; no Android runtime is needed.
 */
package com.jaltatia.clientservices.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void normalizeFoldsAccentsAndSpecialLettersAndKeepsPlusSigns() {
        // The expected text shows each special letter folded to plain ASCII letters or digits,
        // while both plus signs stay.
        assertEquals("Oresund C++ fi2 Lodz Strasse",
                StringUtils.NormalizeString("\u00d8resund C++ \ufb01\u00b2 \u0141\u00f3d\u017a Stra\u00dfe"));
        assertEquals("caf\u00e9 \u00e0", StringUtils.stringToLowerCase("CAF\u00c9 \u00c0"));
    }

    @Test
    public void splitQueryDecodesPairsInOrder() throws Exception {
        Map<String, String> query = StringUtils.splitQuery(new URL("http://host/p?b=1&a=x%20y&b=2"));
        // Keys keep the order of their first appearance, and a repeated key takes its last value:
        // b comes first in the order but reads 2.
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(query.keySet().toArray()));
        assertEquals("2", query.get("b"));
        assertEquals("x y", query.get("a"));
    }

    @Test
    public void splitQueryTakesNoQueryAndAKeyWithoutValue() throws Exception {
        assertTrue(StringUtils.splitQuery(new URL("http://host/p")).isEmpty());
        Map<String, String> query = StringUtils.splitQuery(new URL("http://host/p?flag&a=1"));
        // A key without '=' maps to an empty string, and toString shows the insertion order.
        assertEquals("{flag=, a=1}", query.toString());
    }

    @Test
    public void startsWithAnyPrefix() {
        assertTrue(StringUtils.startsWith("sips:alice", Arrays.asList("sip:", "sips:")));
        assertFalse(StringUtils.startsWith("tel:123", Arrays.asList("sip:", "sips:")));
    }
}
