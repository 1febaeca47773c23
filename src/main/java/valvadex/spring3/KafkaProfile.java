/*
 * Carries trace context across Kafka messages through record headers. On receive, recvKafkaHeader
 * copies the headers into a string map, optionally records them as a message step in the profile,
 * and with mtrace on sets the context's mtid, caller step, caller POID, spec URL and custom id
 * from those headers, generating an mtid through createId when none arrived. On send,
 * sendKafkaHeader writes POID, spec, caller and traceparent headers from the current thread's
 * context and returns the caller step id it allocated. Both sides use the same ConfMTrace header
 * keys, so producer and consumer settings must agree.
 */
package valvadex.spring3;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

    /**
     * Shared budget for traceparent parse-error logs; the >= 0 test allows 31 messages before
     * going quiet.
     */
    static int mtraceErrorCount = 30;
    public static void recvKafkaHeader( TraceContext ctx, String topic, Headers headers){
        if(ctx == null) return;

        Configure conf = Configure.getInstance();
        // Header reading is skipped unless the header step or mtrace needs it.
        boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled",false);
        if(!trace_kafka_header_enabled
            && !ConfMTrace.mtrace_enabled) return;

        Map<String,String> mapHeader = new HashMap<>();
        if(headers != null) {
            headers.forEach(h->{
                int len = 0;
                // len is declared before the try so the fallback text can report the byte count
                // when decoding fails.
                try {
                    byte[] b = h.value();
                    if (b == null) {
                        mapHeader.put(h.key(), "null");
                    } else {
                        len = b.length;
                        // Values over 1024 bytes are cut to their first 1024 bytes and decoded
                        // with the platform default charset; a null value is stored as the text
                        // "null".
                        if (len > 1024)
                            mapHeader.put(h.key(), new String(b, 0, 1024));
                        else
                            mapHeader.put(h.key(), new String(b));
                    }
                }catch(Exception e){
                    mapHeader.put(h.key(),"byte["+len+"]");
                }
            });
        }
        // steps 에 기록
        if(trace_kafka_header_enabled){
            // The step is stamped with the context's elapsed time at receipt.
            int start_time = ctx.getElapsedTime();

            // The label text is registered under its hash so the step can refer to it by hash
            // alone.
            int hash = HashUtil.hash("KAFKA-HEADERS");
            DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");

            MessageStep step = new MessageStep();

            step.hash = hash;
            step.start_time = start_time;

            StringBuilder vb = new StringBuilder();
            // Each header becomes a "key=value" line; keys in the ignore list keep their name but
            // show "#" instead of the value, and HashMap order means the lines follow no fixed
            // order.
            for(String key : mapHeader.keySet()){
                vb.append(key).append("=");
                if(!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
                    vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
                }else{
                    vb.append("#\n");
                }
            }

            step.desc = vb.toString();

            ctx.profile.add(step);
        }

        // mtrace enabled
        // traceparent 값 으로 mtid, mcaller_stepId 정함
        // poid 값으로 caller POID 설정
        // caller (mtid_mtrace_enabled) 값으로 mtid caller 정보 설정
        // spec (stat_mtrace_enabled) 값으로 spec url1 설정
        // custom_trace_header 값으로 custid 설정
        if(ConfMTrace.mtrace_enabled){
            // check traceparent
            String traceparent = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
            boolean hasTraceparentKey = false;
            long traceparentStepId = 0;
            if(traceparent != null){
                hasTraceparentKey = true;
                /**
                 * <version>-<traceId>-<parentData>-<flags>
                 * <version> 2개 필드 Version (00)
                 * <traceId> 32개 필드 gxid (16) + mTxid (16)
                 * <parentData> 16개 필드 = tx.mcaller_stepId 에 해당
                 * <flags> 2개 필드 01: 전송할 대상, 00: 전송할 대상이 아님
                 */

                String[] parts = traceparent.trim().split("-");
                if (parts.length >= 4) {
                    String mcallerTraceIdValue = parts[1];
                    ctx.mcallerTraceparentValue = mcallerTraceIdValue;
                    try{
                        // The last 16 hex digits of the 32-digit trace id become mtid;
                        // parseUnsignedLong accepts values above Long.MAX_VALUE, which come out
                        // negative. A zero mtid is not marked as built, so one is generated at the
                        // end.
                        String mtidHex = mcallerTraceIdValue.substring(16);
                        ctx.mtid =Long.parseUnsignedLong(mtidHex , 16);
                        if (ctx.mtid != 0) {
                            ctx.mtid_build_checked = true;
                        }
                    } catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
                            Logger.println("traceparent", e);
                        }
                    }

                    try {
                        // The parent field is the caller step id, e.g. "00000000000000ff" gives
                        // 255; if parsing fails traceparentStepId stays 0.
                        traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
                        ctx.mcaller_stepId = traceparentStepId;
                    } catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
                            Logger.println("traceparent", e);
                        }
                    }
                }
            }

            String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
            if(poid != null){
                // Caller and spec headers are read only when the POID header is present.
                ctx.setCallerPOID(poid);

                if (ConfMTrace.mtid_mtrace_enabled) {
                    String caller = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
                    if (caller != null) {
                        ctx.setTransferMTID_CALLERTX(caller);
                    }
                }

                if(ConfMTrace.stat_mtrace_enabled) {
                    String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
                    if(val != null && val.length() > 0) {
                        ctx.setTransferSPEC_URL1(val);
                    }
                }
            }

            // traceparent step id wins over the caller header; the caller txid is then dropped
            if(hasTraceparentKey && traceparentStepId != ctx.mcaller_stepId) {
                // A traceparent whose step field failed to parse leaves traceparentStepId at 0, so
                // this also resets the step id to 0.
                ctx.mcaller_stepId = traceparentStepId;
                ctx.mcaller_txid = 0;
            }

            if (ConfMTrace._custom_trace_header_enabled) {
                String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
                if(custid != null) {
                    ctx.customTrace(custid);
                }
            }

            // Unless an earlier step marked the mtid as built, createId supplies one, which is 0
            // when sampling rejects this transaction; either way the flag is set so it is not
            // drawn again.
            if(!ctx.mtid_build_checked){
                ctx.mtid = createId();
                ctx.mtid_build_checked = true;
            }
        }
    }

    /**
     * Returns a new key when every transaction is traced, otherwise samples on the hundreds
     * digits: for next = 123456, (123456 / 100) % 100 = 34, so the key is kept only when
     * mtrace_rate exceeds 34. Math.abs keeps negative keys in 0 to 99, and a rate of 0 or less
     * always gives 0.
     */
    static long createId(){
        if(ConfMTrace.mtrace_rate <= 0) return 0;

        if (ConfMTrace.mtrace_alltx_enabled) {
            return KeyGen.next();
        }

        long next = KeyGen.next();
        if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
            return next;
        }
        return 0;
    }

    public static long sendKafkaHeader(Headers headers) {
        // stepId stays 0 unless a caller header is written, and that same value goes into the
        // traceparent header.
        long stepId = 0;
        try {
            if (ConfMTrace.mtrace_enabled) {
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    // Header values are encoded with the platform default charset.
                    headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());

                    if (ConfMTrace.stat_mtrace_enabled) {
                        headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
                    }

                    if (ConfMTrace.mtid_mtrace_enabled) {
                        if (ctx.mtid != 0) {
                            stepId = TraceContext.getNextCallerStepId();
                            headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
                        }
                    }
                    if (ConfMTrace.mtrace_traceparent_enabled) {
                        String traceparent = ctx.trasferMTID_TRACEPARENT( stepId );
                        if (traceparent != null) {
                            headers.add( ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes() );
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Failures are logged rather than thrown, so the caller is not interrupted and
            // receives whatever stepId was set so far.
            Logger.println("A134",10, e);
        }
        return stepId;
    }

}
