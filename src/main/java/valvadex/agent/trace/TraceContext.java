package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.conf.ConfMTrace;
import valvadex.lang.step.MessageStep;
import valvadex.util.CastUtil;
import valvadex.util.KeyGen;

/**
 * One transaction's trace: its clock, its ids, its profile steps, and the multi-trace ids that it
 * hands on to the services it calls or takes from its caller.
 */
public class TraceContext {
    private final long start_time = System.currentTimeMillis();
    public final long txid = KeyGen.next();
    public final List<MessageStep> profile = new ArrayList<>();
    // the transaction's URL, set by the weaving code
    public String url = "";

    public long mtid;
    public boolean mtid_build_checked;
    public long mcaller_txid;
    public long mcaller_stepId;
    public String mcallerTraceparentValue;
    public String mcaller_poid;
    public String mcaller_spec;
    public String mcaller_url;
    public String custid;

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - start_time);
    }

    public static String transferPOID() {
        return ConfMTrace.mtrace_poid;
    }

    public void setCallerPOID(String poid) {
        mcaller_poid = poid;
    }

    /**
     * "spec,url": this side's spec and the transaction's URL.
     */
    public String transferSPEC_URL1() {
        return ConfMTrace.mtrace_spec + "," + url;
    }

    public void setTransferSPEC_URL1(String value) {
        int comma = value.indexOf(',');
        mcaller_spec = comma < 0 ? value : value.substring(0, comma);
        mcaller_url = comma < 0 ? "" : value.substring(comma + 1);
    }

    /**
     * "mtid,txid,stepId", in decimal.
     */
    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public void setTransferMTID_CALLERTX(String value) {
        String[] parts = value.split(",");
        if (parts.length != 3) {
            return;
        }
        long id = CastUtil.clong(parts[0]);
        if (id != 0) {
            mtid = id;
            mtid_build_checked = true;
        }
        mcaller_txid = CastUtil.clong(parts[1]);
        mcaller_stepId = CastUtil.clong(parts[2]);
    }

    /**
     * W3C traceparent "00-<trace id>-<step id>-01". The trace id's last 16 hex are the mtid, its
     * first 16 the caller's when one came, else this context's txid.
     */
    public String trasferMTID_TRACEPARENT(long stepId) {
        String head = mcallerTraceparentValue != null && mcallerTraceparentValue.length() == 32
                ? mcallerTraceparentValue.substring(0, 16) : String.format("%016x", txid);
        return "00-" + head + String.format("%016x-%016x-01", mtid, stepId);
    }

    public static long getNextCallerStepId() {
        long id;
        do {
            id = KeyGen.next();
        } while (id == 0);
        return id;
    }

    public void customTrace(String id) {
        custid = id;
    }
}
