/**
 * A request for the chart widget, put on ChartState.commandQueue and done at its next paint.
 * Type 16 with code 13 comes from the bar loader: new bars are in, show the newest of them.
 * Not the lcdui Command: TextInputScreen imports that one by its single name, which wins there.
 */
public class Command {
    public final byte type;
    public int code;

    public Command(byte type) {
        this.type = type;
    }

    /**
     * Returns this so a command is made and coded in one expression: new Command(t).setCode(c).
     */
    public Command setCode(int code) {
        this.code = code;
        return this;
    }
}
