/**
 * A drawing object of the chart, edited on forms 81-85. Kinds: 1 vertical line, 2 horizontal
 * line, 3 line by two points, 4 channel by three points (point 3 sets the parallel line),
 * 8 Fibonacci levels between points 1 and 2. Times are OLE dates, prices chart points
 * (scaleMode -1: a price typed in a form is multiplied by ChartState.priceScale).
 */
public class Figure {
    /**
     * The kind decides how many points needed() asks for and which form edits the figure.
     */
    public final int kind;
    public final int instrument;     // the chart instrument it was drawn on
    public double x1, y1, x2, y2, x3, y3;
    public int points;               // points placed so far
    public boolean filled;           // channel background (ch_f)
    public boolean extendLines;      // levels run to the right edge (ch_el)
    public boolean showPrices;           // levels show their prices (ch_sp)
    public int scaleMode = -1;
    public double[] levels;          // Fibonacci levels in %, form fields e_l1..e_l10
    private int color = 7;           // index into FormController.colorValues

    public Figure(int kind, int instrument) {
        this.kind = kind;
        this.instrument = instrument;
        if (kind == 8) {
            // Only kind 8 gets levels; for the other kinds the array stays null, so levelPrice is
            // only for kind 8.
            levels = new double[] {0, 23.6, 38.2, 50, 61.8, 78.6, 100, 161.8, 261.8, 423.6};
        }
    }

    public int getKind() {
        return kind;
    }

    public int needed() {
        // Kinds 1 and 2 need one point, kind 4 needs three, and every other kind (3, 8) needs two.
        return kind <= 2 ? 1 : kind == 4 ? 3 : 2;
    }

    public boolean isComplete() {
        return points >= needed();
    }

    // the form shows the background check box (ch_f)
    public boolean hasFill() {
        return kind == 4;
    }

    public void addPoint(double t, double p) {
        // Points fill in order 1, 2, 3. A fourth call overwrites point 3 but still raises points.
        if (points == 0) {
            x1 = t;
            y1 = p;
        } else if (points == 1) {
            x2 = t;
            y2 = p;
        } else {
            x3 = t;
            y3 = p;
        }
        points++;
    }

    public void moveBy(double dt, double dp) {
        // All three points shift, including ones not placed yet, so the figure moves as a whole.
        x1 += dt;
        x2 += dt;
        x3 += dt;
        y1 += dp;
        y2 += dp;
        y3 += dp;
    }

    // a two-corner shape: the corner at (bx, by) moves to (nx, ny), the one at (ax, ay) stays
    public void reshape(double ax, double ay, double bx, double by, double nx, double ny) {
        // Only point 1 is compared with the moving corner; if it does not match exactly, point 2
        // is the one moved.
        if (x1 == bx && y1 == by) {
            x1 = nx;
            y1 = ny;
        } else {
            x2 = nx;
            y2 = ny;
        }
    }

    public double getX(int i) {
        // Any i other than 1 or 2 gives point 3.
        return i == 1 ? x1 : i == 2 ? x2 : x3;
    }

    public double getY(int i) {
        return i == 1 ? y1 : i == 2 ? y2 : y3;
    }

    // point i (1..3) as the form fields want it: yyyy-mm-dd, hh:mm:ss (ticks with .mmm), price
    public String getDate(int i) {
        return ChartState.formatTime(getX(i), 0);
    }

    public String getTime(int i) {
        // Period 0 (ticks) uses format 3 with milliseconds; every other period uses format 2.
        return ChartState.formatTime(getX(i), ChartState.period == 0 ? 3 : 2);
    }

    public String getPrice(int i) {
        return ChartState.formatPrice(getY(i));
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    // price of level k: 0% at point 2, 100% at point 1
    public double levelPrice(int k) {
        // With y1 12345, y2 12445 and level 61.8: 12445 + (12345 - 12445) * 0.618 = 12383.2.
        return y2 + (y1 - y2) * levels[k] / 100;
    }
}
