/*
 * Test driver that overrides read to record every command in sent and to answer from replies. For
 * any other command it answers with otherwise, which starts as "%", a success with empty text.
 * Tests set otherwise to other prefixes, or to null to have no reply at all.
 */
package org.galvirio.ccs.subsystem.cablerotator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.drivers.ascii.Ascii;

/**
 * A driver that answers from a table, or with one reply for any other command, and keeps what
 * was sent.
 */
class ScriptedAscii extends Ascii {

    final List<String> sent = new ArrayList<>();
    final Map<String, String> replies = new HashMap<>();
    String otherwise = "%";

    @Override
    public String read(final String command) {
        sent.add(command);
        return replies.getOrDefault(command, otherwise);
    }
}
