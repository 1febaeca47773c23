/*
 * Checks how KafkaProfile writes multi-trace ids into Kafka RecordHeaders and reads them into
 * another TraceContext. It also checks the received header step, the sampling in createId, and
 * that nothing happens with both switches off. The configuration file is written through TestConf,
 * which waits for the reload so that ConfMTrace and ConfTrace hold the new values before any test
 * runs.
 */
package valvadex.spring3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.TestConf;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

class KafkaProfileTest {
    /**
     * Turns on multi-trace and Kafka headers, sets this side's spec to "orders", and masks any
     * header named "secret".
     */
    static final String[] multiTrace = {"mtrace_enabled=true", "trace_kafka_header_enabled=true", "mtrace_spec=orders",
            "trace_http_header_ignore_keys=secret"};

    @BeforeAll
    static void conf() throws Exception {
        TestConf.write(multiTrace);
    }

    @Test
    void headersSentFromOneContextAreReceivedIntoAnother() {
        TraceContext sender = new TraceContext();
        // A fixed nonzero mtid. In the traceparent it becomes the last 16 hex digits of the trace
        // id, "000000001234abcd".
        sender.mtid = 0x1234abcdL;
        sender.url = "/orders/7";
        RecordHeaders headers = new RecordHeaders();
        // sendKafkaHeader works on the thread's current context, so that context is set only
        // around the call.
        TraceContextManager.setLocalContext(sender);
        long stepId = KafkaProfile.sendKafkaHeader(headers);
        TraceContextManager.setLocalContext(null);
        assertNotEquals(0, stepId);

        TraceContext receiver = new TraceContext();
        KafkaProfile.recvKafkaHeader(receiver, "orders", headers);
        // The receiver takes the sender's mtid, txid and step id from the caller header, and this
        // agent's POID. Spec and URL come from "orders,/orders/7", split at the comma.
        assertEquals(sender.mtid, receiver.mtid);
        assertEquals(stepId, receiver.mcaller_stepId);
        assertEquals(sender.txid, receiver.mcaller_txid);
        assertEquals(TraceContext.transferPOID(), receiver.mcaller_poid);
        assertEquals("orders", receiver.mcaller_spec);
        assertEquals("/orders/7", receiver.mcaller_url);
        MessageStep step = receiver.profile.get(0);
        assertEquals(HashUtil.hash("KAFKA-HEADERS"), step.hash);
        // The sender has no caller traceparent, so the expected value starts with the sender's
        // txid in hex, then the mtid, then the step id.
        assertTrue(step.desc.contains("traceparent=" + sender.trasferMTID_TRACEPARENT(stepId) + "\n"), step.desc);
    }

    @Test
    void receivingFollowsItsRules() {
        RecordHeaders headers = new RecordHeaders();
        headers.add("secret", "pw".getBytes());
        // A 2000-character value, which is expected to appear cut to 1024 characters.
        headers.add("big", "x".repeat(2000).getBytes());
        // The trace id is 32 non-hex characters, while the parent id "00000000000000ff" is valid
        // hex.
        headers.add(ConfMTrace._trace_mtrace_traceparent_key, ("00-" + "z".repeat(32) + "-00000000000000ff-01").getBytes());
        // without a POID header the caller header is not read
        headers.add(ConfMTrace._trace_mtrace_caller_key, "5,6,7".getBytes());
        TraceContext ctx = new TraceContext();
        KafkaProfile.recvKafkaHeader(ctx, "orders", headers);

        String desc = ctx.profile.get(0).desc;
        // The value of a masked header is recorded as "#".
        assertTrue(desc.contains("secret=#\n"), desc);
        assertTrue(desc.contains("big=" + "x".repeat(1024) + "\n"), desc);
        // the trace id is no hex, so the mtid is drawn by sampling (mtrace_rate 100)
        assertTrue(ctx.mtid_build_checked);
        assertNotEquals(0, ctx.mtid);
        assertNotEquals(5, ctx.mtid);
        // The parent id is still taken as the caller step id, 0xff, even though the trace id is
        // rejected.
        assertEquals(0xff, ctx.mcaller_stepId);
        assertEquals(0, ctx.mcaller_txid);
        assertNull(ctx.mcaller_poid);
    }

    @Test
    void createIdSamplesByRate() {
        try {
            // With every transaction sampled, a rate of 0 gives no id (0), while a rate of 1 gives
            // a nonzero id on each of 20 calls.
            ConfMTrace.mtrace_rate = 0;
            ConfMTrace.mtrace_alltx_enabled = true;
            assertEquals(0, KafkaProfile.createId());
            ConfMTrace.mtrace_rate = 1;
            for (int i = 0; i < 20; i++) {
                assertNotEquals(0, KafkaProfile.createId());
            }
        } finally {
            // These are static fields shared with other tests, and config resets them only on a
            // reload. So they are put back to their defaults, 100 and false, by hand.
            ConfMTrace.mtrace_rate = 100;
            ConfMTrace.mtrace_alltx_enabled = false;
        }
    }

    @Test
    void nothingChangesWithBothSwitchesOff() throws Exception {
        // Turns off both multi-trace and Kafka headers, then offers a valid traceparent. The
        // context is expected to stay untouched, with no mtid, no step id, no build check and no
        // profile step.
        TestConf.write("mtrace_enabled=false", "trace_kafka_header_enabled=false");
        try {
            RecordHeaders headers = new RecordHeaders();
            headers.add(ConfMTrace._trace_mtrace_traceparent_key, "00-00000000000000000000000000000007-0000000000000009-01".getBytes());
            TraceContext ctx = new TraceContext();
            KafkaProfile.recvKafkaHeader(ctx, "orders", headers);
            assertEquals(0, ctx.mtid);
            assertEquals(0, ctx.mcaller_stepId);
            assertFalse(ctx.mtid_build_checked);
            assertTrue(ctx.profile.isEmpty());
        } finally {
            // Writes the test configuration back even when an assertion fails, so later tests run
            // with multi-trace on.
            TestConf.write(multiTrace);
        }
    }
}
