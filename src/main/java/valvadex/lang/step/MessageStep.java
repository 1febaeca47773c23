package valvadex.lang.step;

/**
 * A profile step that holds a message: its text's hash, when it was taken and what it says.
 */
public class MessageStep {
    public int hash;
    public int start_time;
    public String desc;
}
