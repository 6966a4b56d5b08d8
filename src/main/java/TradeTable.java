/*
 * Draws a scrollable grid on a canvas, with per-cell selection, for several kinds of lists;
 * tableKind picks the layout, and the row data comes from static arrays on FormController. Each
 * paint first calls setupCells, which syncs the row count and selection from FormController
 * through updateRows and setDimensions and re-clamps scrolling with scrollTo. It then walks the
 * columns from firstCol and the rows from topRow, clipping each cell and handing it to paintCell,
 * except for kind 1, which is drawn inline. Scroll state is topRow plus a pixel offset into it,
 * and computeMaxTopRow defines the end position that scrollTo, handleTouch and isScrolledToEnd all
 * use. Keys, taps and drags move selected, cursorCol and firstCol; rowHeight stays 0 until
 * loadResources runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TradeTable extends CanvasItem {

    /**
     * Number of body rows, header excluded; for kinds 2, 3 and 6 it can include the total row that
     * updateRows appends after the entries.
     */
    private int rowCount;
    private int colCount;

    /**
     * Index of the first body row painted under the header. Together with topRowOffset it forms
     * the scroll position, and every scroll path funnels through scrollTo or handleTouch.
     */
    private int topRow;
    private int firstCol;
    /**
     * Base height set per kind by loadResources; it also sizes the header row. For kind 6 it is
     * one text line, which getRowHeight multiplies.
     */
    private int rowHeight;
    /**
     * Rows, counted from topRow, that fit completely below the header; only scrollTo recomputes
     * it. isRowFullyVisible and getScrollFlags read it.
     */
    private int visibleRows;
    /**
     * Smallest column index from which the trailing columns still fit in the content width.
     * Scrolling right stops once firstCol reaches it, through getScrollFlags bit 8 and the drag
     * loop in handleTouch.
     */
    private int lastFullCol;
    /**
     * Key navigation and both flag getters act only while this is 1; nothing in this class assigns
     * another value.
     */
    private int navigationMode = 1;

    /**
     * -1 means no row chosen. setSelected accepts only indices inside 0..rowCount-1, so once a row
     * is set, setSelected cannot bring it back to -1.
     */
    private int selected = -1;
    private int cursorCol;

    public static int noSelection = Integer.MIN_VALUE;
    public int maxTopRow = 0;
    public int maxTopOffset = 0;
    /**
     * Column widths in pixels, indexed by column. initColumns, fitColumns and setColWeights keep
     * their sum at the content width or close to it.
     */
    public int[] colWidths;
    /**
     * Chooses the layout, data source, row heights and tap actions; the switches in this class
     * handle values 1 to 11, and any other value falls to their default branches.
     */
    public int tableKind = 0;
    /**
     * Header caption per column, painted in the header slot when hasHeader is set; setDimensions
     * replaces the array with one of null entries whenever the column count changes.
     */
    public String[] labels = null;
    public boolean hasHeader = false;
    /**
     * Integer weights kept as strings; while set, setContentWidth re-derives the widths from them
     * instead of from initColumns.
     */
    public String[] colWeights = null;

    /**
     * Shared by all instances and used only by kind 7 to wrap message bodies; paintCell empties it
     * again after each cell.
     */
    private static TextItem textView = new TextItem("", 4, 0);
    /**
     * Static, so every initColumns call for kinds 2 to 6 and 8 overwrites it for all tables, and
     * paintCell indexes whichever split ran last.
     */
    private static String[] headerParts = null;

    /**
     * Fixed at class load from font 4; paintCell steps one text line by this amount.
     */
    public static final int lineHeight = Draw.fontHeight(4);

    /**
     * Images come in left/right pairs with matching edge colours, which paintIcons combines into a
     * horizontal strip, such as a button or a bubble edge.
     */
    public Image icon = null;
    public Image iconRight = null;
    public Image open = null;
    public Image openRight = null;
    public Image close = null;
    public Image closeRight = null;
    public int[] iconEdgeColors = null;
    public int[] openEdgeColors = null;
    public int[] closeEdgeColors = null;

    private static long stampOne = 0L;
    private static long stampTwo = 0L;
    private static long stampThree = 0L;

    /**
     * Snapshot taken on touch-down (mode 0) so that handleTouch measures every move from where the
     * gesture started, not from the previous move.
     */
    private int savedTopRow = 0;

    /**
     * When true, topRowOffset may be non-zero and the top row is partly scrolled off; when false,
     * scrolling moves by whole rows.
     */
    public boolean partialRows = false;
    /**
     * Pixels of topRow hidden above the view; scrollTo keeps it below that row's height.
     */
    private int topRowOffset = 0;
    private int savedOffset = 0;
    /**
     * Copy of topRowOffset frozen at the start of paint, so paintCell and the row loop shift the
     * top row by the same amount for the whole frame.
     */
    private int rowShift = 0;

    /**
     * Horizontal state saved with savedTopRow on touch-down; handleTouch counts column moves from
     * savedFirstCol.
     */
    private int savedFirstCol = 0;
    private int savedCursorCol = 0;

    // Tracking for last press action
    public long lastActionMs = 0;
    /**
     * Cell and time of the last tap that reached the end of onPointerPressed. Taps that trigger a
     * kind-specific action and return early leave these unchanged.
     */
    public int clickedRow = -1;
    public int clickedCol = -1;


    // simple access getters
    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    public int getTopRow() {
        return topRow;
    }

    public int getSelected() {
        return selected;
    }

    // synch selected row
    public void setSelected(int index) {
         // Out-of-range values, including -1 and -2, are ignored and the old selection stays.
         if(index >= 0 && index < rowCount) {
            selected = index;
            // Mirrors the row into a per-kind FormController field, which setupCells reads back on
            // the next paint; kinds 1, 6, 10 and 11 keep it only locally.
            switch(tableKind) {
            case 2:
                FormController.positionSelection = index;
                break;
            case 3:
                FormController.closedSelection = index;
                break;
            case 4:
                FormController.orderSelection = index;
                break;
            case 5:
                FormController.historySelection = index;
                break;
            case 7:
                FormController.selectedMessage = index;
                break;
            case 8:
                FormController.alertSelection = index;
                break;
            case 9:
                FormController.chatSelection = index;
                break;
            }
         }
    }

    /**
     * Finds the furthest scroll position, meaning the first row from which the remaining rows fill
     * the view. It walks up from the last row and adds up row heights. Example: 5 rows of 30 px
     * and a view of 70: rows 4 and 3 give 60, and row 2 reaches 90 >= 70. Without partial rows
     * maxTopRow is 3. With partial rows it is 2 with maxTopOffset 20. If all rows fit, the result is
     * 0/0.
     */
    private void computeMaxTopRow() {
        // Compute maxTopRow and maxTopOffset based on current state
        int viewH = getContentHeight();

        int sum = 0;
        // Starts past the end and moves up one for each row that fits whole; if every row fits,
        // the loop runs out and leaves 0.
        maxTopRow = rowCount;
        maxTopOffset = 0;
        for(int i = rowCount - 1; i >= 0; i--) {
            sum += getRowHeight(i);
            // This row is the first one, counting from the bottom, that does not fit whole.
            if(sum >= viewH) {
                if(partialRows) {
                    // The crossing row becomes the top row, with its top sum - viewH pixels
                    // hidden. Without partialRows it is not counted, so the top row stays at the
                    // row below it.
                    maxTopOffset = sum - viewH;
                    --maxTopRow;
                }
                break;
            }
            --maxTopRow;
        }
    }

    // Scrolls to the given top row and offset, clamped to the end of the table
    public boolean scrollTo(int topRow, int topOffset) {
        // A negative row snaps to the very top, and its offset is discarded with it.
        if(topRow < 0) {
            topRow = 0;
            topOffset = 0;
        }
        
        // Recomputed on every call because row heights come from FormController data that can
        // change between calls.
        computeMaxTopRow();

        // Decide final topRow and topOffset
        int oldTopRow = this.topRow;
        int oldTopOffset = topRowOffset;
        // A request past the end, or past the allowed offset on the last top row, is pulled back
        // to the end. Example: with an end of 2/20, scrollTo(2, 25) and scrollTo(4, 0) both land
        // on 2/20.
        if(maxTopRow < topRow || maxTopRow == topRow && topOffset > this.maxTopOffset) {
            this.topRow = maxTopRow;
            topRowOffset = this.maxTopOffset;
        } else {
            this.topRow = topRow;
            // An offset as large as the row itself would hide the whole row, so it is dropped to
            // 0.
            if(topOffset < getRowHeight(topRow)) {
                topRowOffset = topOffset;
            } else {
                topRowOffset = 0;
            }
        }

        // Count visible rows based on topRow
        int viewH = getContentHeight();
        // The header takes one rowHeight from the space available for body rows.
        if(hasHeader)
            viewH -= rowHeight;
        visibleRows = 0;
        for(int i = this.topRow; i < rowCount; i++) {
            viewH -= getRowHeight(i);
            // The hidden part of the top row costs no space. Example: 70 px after the header, 30
            // px rows and offset 10: the top row leaves 50, the next leaves 20, the third goes to
            // -10 and stops, so visibleRows is 2.
            if(partialRows && i == this.topRow)
                viewH += topRowOffset;
            if(viewH < 0)
                break;
            ++visibleRows;
        }

        // Reports whether topRow or the offset moved, so a caller can decide whether to repaint.
        return (oldTopRow != this.topRow) || (oldTopOffset != topRowOffset);
    }


    // synch row
    public int getCursorCol() {
        return cursorCol;
    }

    public void setCursorCol(int col) {
        this.cursorCol = col;
    }

    /**
     * Makes the widths add up to the content width. Spare space is spread over all columns but the
     * last in proportion to their widths, and the last takes the rounding remainder. Example:
     * content 240, widths 50/60/70: spare 60 and total 180 give 66 and 80, and the last gets 240 -
     * 146 = 94.
     */
    private void fitColumns(int curCol) {
        int spare = getContentWidth();
        int totalwidth = 0;
        for(int i = 0; i < colCount; i++) {
            spare -= colWidths[i];
            totalwidth += colWidths[i];
        }

        if(spare > 0) {
            int scalew = 0;
            for(int i = 0; i < colCount - 1; i++) {
                colWidths[i] += colWidths[i] * spare / totalwidth;
                scalew += colWidths[i];
            }

            colWidths[colCount - 1] = getContentWidth() - scalew;
        } else {
            // No spare space: only curCol is resized, to whatever the other columns leave.
            // Example: content 200, widths 100/60/70 and curCol 0: the others sum to 130, so
            // column 0 becomes 70.
            int otherWidths = 0;
            for(int j = 0; j < colCount; j++)
                if(curCol != j)
                    otherWidths += colWidths[j];

            colWidths[curCol] = getContentWidth() - otherWidths;
        }
    }

    public void initColumns(int mw) {

        // Each listed kind sizes its columns to fit sample strings drawn in font 4, then calls
        // fitColumns, which works against getContentWidth rather than mw. The other kinds share mw
        // evenly.
        switch(tableKind) {
        default:
            int share = 0;
            if(colCount > 0)
                share = mw / colCount;
            int j1 = colCount - 1;
            // Fills from the last column down to column 1; column 0 is set after the loop so that
            // it gets the rounding remainder.
            do {
                if(j1 <= 0)
                    break;
                colWidths[j1] = share;
                j1--;
            } while(true);
            if(colCount > 0)
                colWidths[0] = mw - share * (colCount - 1);
            break;
        case 2:
            // The comma-split pieces are later picked by index in paintCell. The digit runs added
            // to some of them are only width templates for the widest expected value.
            headerParts = FormController.splitString("Объём: ,Цена: ,Пунк.: ,Ден: ,Стоп: ,Лимит: ,Закрыть,по:,Результат,Подробнее,Изменить", ',');
            colWidths[2] = Draw.stringWidth(headerParts[6], 4) + 6;
            colWidths[1] = Draw.stringWidth(headerParts[5] + "0000.000", 4) + 6;
            colWidths[0] = Draw.stringWidth(headerParts[1] + "0000.000", 4) + 6;
            fitColumns(0);
            // Kind 2 is the only branch here that refreshes lastFullCol; the other branches leave
            // its earlier value.
            updateLastFullCol();
            break;
        case 3:
            headerParts = FormController.splitString("Объём: , Подробнее ,Откр.: ,Закр.: ,Пунк.: ,Ден: ,Откр. ,Закр. ,Прич. ,Результат", ',');
            colWidths[2] = Draw.stringWidth(headerParts[6] + "00:00:00", 4) + 7;
            colWidths[1] = Draw.stringWidth(headerParts[2] + "000.000", 4) + 6;
            colWidths[0] = Draw.stringWidth(headerParts[1], 4) + 6;
            fitColumns(0);
            break;
        case 4:
            headerParts = FormController.splitString("Объём: ,Цена: ,Подробнее,Стоп: ,Лимит: , Изменить ,Созд. ,Тек. цена,Удалить", ',');
            colWidths[2] = Draw.stringWidth(headerParts[6] + "00:00 ", 4) + 7;
            colWidths[1] = Draw.stringWidth(headerParts[5], 4) + 6;
            colWidths[0] = Draw.stringWidth(headerParts[0] + "10000000", 4) + 6;
            fitColumns(1);
            break;
        case 5:
            headerParts = FormController.splitString("Подан: ,Объём:  ,Исп.: ,Тип: ,Цена: , Подробн. ,Статус:", ',');
            colWidths[1] = Draw.stringWidth(headerParts[3] + "СтопЛимит(позиц.)", 4) + 9;
            colWidths[0] = Draw.stringWidth(headerParts[1] + "10000000", 4) + 6;
            colWidths[2] = Draw.stringWidth(headerParts[5], 4) + 6;
            fitColumns(1);
            break;
        case 6:
            headerParts = FormController.splitString("Объём,Средняя,Текущая,Общие,Стоп,Лимит,Максимальные,Прибыль,Убыток,Приб./убыт. по,Открытым,Закрытым,Общий результат,Итого:", ',');
            // The chained assignment gives both value columns the same width.
            colWidths[2] = colWidths[1] = Draw.stringWidth("00000000.00", 4) + 6;
            colWidths[0] = Draw.stringWidth(headerParts[12], 4) + 6;
            fitColumns(0);
            break;
        case 8:
            headerParts = FormController.splitString("Когда цена: ,Окно: , Удалить ,  ", ',');
            colWidths[2] = Draw.stringWidth(headerParts[1] + "Без окна", 4) + 6;
            colWidths[1] = Draw.stringWidth("Ниже  000.000", 4) + 6;
            colWidths[0] = Draw.stringWidth(" USD/CAD ", 4) + 6;
            fitColumns(2);
            break;
        }

    }

    public void setColWeights(String[] colWeights) {
        setColWeights(colWeights, getContentWidth());
    }

    public void setColWeights(String[] colWeights, int mw) {

        // A weight array whose length differs from the column count, or a non-positive width,
        // leaves the current widths untouched.
        if(colWeights == null || colWeights.length != colCount)
            return;

        if(mw <= 0)
            return;

        this.colWeights = colWeights;

        // Column widths are proportional to the numbers given per cell
        int scaleBase = 0;
        int scaleTotal = 0;
        for(int i = 0; i < colCount; i++) {
            // Unparsable weights count as 0 and so give a zero-width column.
            int cw = FormController.parseIntOr(this.colWeights[i], 0);
            scaleBase += cw;
            colWidths[i] = cw;
        }
        for(int i = 0; i < colCount - 1; i++) {
            // Each column except the last gets its share of mw. Example: mw 240 and weights 1/2/3
            // make scaleBase 6, giving 40 and 80, and the last column takes 240 - 120 = 120,
            // rounding included.
            colWidths[i] = mw * colWidths[i] / scaleBase;
            scaleTotal += colWidths[i];
        }
        colWidths[colCount - 1] = 
            mw < scaleTotal ? 0 : mw - scaleTotal;

        updateLastFullCol();
    }

    /**
     * Walks left from the last column, adding widths, and stops at the first column that would
     * overflow. Example: content 240 and three columns of 100: sums 100 and 200 fit, 300 does not,
     * so lastFullCol is 1 and the view can scroll until columns 1 and 2 show.
     */
    private void updateLastFullCol() {

        lastFullCol = colCount-1;
        int sumW = 0;
        for(int i = lastFullCol; i >= 0 ; i--) {
            sumW += colWidths[i];
            if(sumW > getContentWidth()) break;
            lastFullCol = i;
        }
    }

    public void setDimensions(int numRows, int numCols, int aSelected) {
        if(numRows < 0)
            numRows = 0;

        // Widths and labels are rebuilt only on the first call or when the column count changes,
        // so a change in row count keeps the column layout and the horizontal scroll.
        boolean rebuildCols = colCount != numCols;
        rowCount = numRows;
        colCount = numCols;

        if(rebuildCols || colWidths == null) {
            labels = new String[numCols];
            colWidths = new int[colCount];
            initColumns(getContentWidth());
            firstCol = 0;
        }

        // If the requested row is out of range it is ignored, and the check after it falls back to
        // row 0 whenever there are rows. With zero rows the previous selection is left alone.
        setSelected(aSelected);
        if (rowCount > 0 && (getSelected() < 0 || getSelected() >= rowCount))
            setSelected((numRows > 0) ? 0 : -2);

        // cursorCol is the column cursor and is reset to column 0 when it points outside the columns.
        if(getCursorCol() < 0 || getCursorCol() >= colCount)
            setCursorCol((numCols > 0) ? 0 : -2);

    }

    /**
     * tableKind is set before setDimensions because setDimensions calls initColumns, which
     * switches on it.
     */
    public TradeTable(int x, int y, int aRowCount, int aColCount, byte aKind) {
        super();
        tableKind = aKind;
        setX(x);
        setTop(y);
        setDimensions(aRowCount, aColCount, -1);
        topRow = 0;
        firstCol = 0;

        focusable = true;
    }

    public boolean handleKey(int keyCode, int type) {
        // Arrow keys are handled here only in mode 1, and every other key goes to the base class.
        // Each handled arrow repaints and consumes the key.
        if(navigationMode == 1) {
            int sel = getSelected();
            int col = getCursorCol();

            if(keyCode == Canvas.DOWN) {
                if(sel + 1 < rowCount && rowCount > 0) {
                    setSelected(++sel);
                }
                // Scrolls one row only when the new selection is not fully shown and rows remain
                // hidden below (scroll flag 2).
                if(!isRowFullyVisible(sel) && (getScrollFlags() & 2) > 0)
                    scrollTo(topRow + 1, 0);
                Draw.repaint();
                return true;
            }
            if(keyCode == Canvas.UP) {
                // If the top row is partly scrolled off, UP first reveals the rest of it and
                // leaves the selection where it is.
                if(partialRows && topRowOffset > 0)
                    scrollTo(topRow, 0);
                else {
                    if(sel > 0) {
                        setSelected(--sel);
                    }
                    // Scrolls back one row only when the new selection is not fully shown and the
                    // view is not at its top (scroll flag 1).
                    if(!isRowFullyVisible(sel) && (getScrollFlags() & 1) > 0)
                        scrollTo(topRow - 1, 0);
                }
                Draw.repaint();
                return true;
            }
            if(keyCode == Canvas.RIGHT) {
                col++;
                int i;
                // Skips zero-width columns, which are hidden. If no visible column lies to the
                // right, the cursor stays put.
                for(i = col; i < colCount && colWidths[i] == 0; i++);
                if (i < colCount && colCount > 0)
                    setCursorCol(col = i);
               // Moves the view right until the cursor column fits its whole width, stopping once
               // firstCol reaches lastFullCol.
               while(firstCol < col && !isColVisible(col) && (getScrollFlags() & 8) > 0) {
                    ++firstCol;
                }

                Draw.repaint();
                return true;
            }
            if(keyCode == Canvas.LEFT) {
                col--;
                int i;
                // Same skip over zero-width columns, going left.
                for(i = col; i >= 0 && colWidths[i] == 0; i--);
                if(i >= 0) 
                    setCursorCol(col = i);
                // isColVisible is false while col is left of firstCol, so this moves firstCol back
                // until the cursor column shows; flag 4 stops the loop at column 0.
                while(!isColVisible(col) && (getScrollFlags() & 4) > 0 && firstCol >= 0) {
                    --firstCol;
                }
                Draw.repaint();
                return true;
            }
        }

        return super.handleKey(keyCode, type);

    }

    // Height of all rows plus the header
    public int getTotalHeight() {
        // Sums every body row through getRowHeight, so variable-height kinds and total rows are
        // measured as painted; the header adds one rowHeight.
        int h = 0;
        for(int i = 0; i < rowCount; i++)
            h += getRowHeight(i);
        if(hasHeader)
            h += rowHeight;
        return h;
    }

    // is the table scrolled to its end?
    public boolean isScrolledToEnd() {
        // At or past the clamped end position found by computeMaxTopRow.
        return topRow > maxTopRow ||
            (topRow == maxTopRow && topRowOffset >= maxTopOffset);
    }

    public void loadResources() {


        // The listed kinds draw button strips in their cells and share one left/right image pair.
        // This load has to come before the switch, because cases 2, 4 and 8 read icon.getHeight.
        if(tableKind == 2 || tableKind == 3 || tableKind == 4 || tableKind == 5 || tableKind == 8) {
            icon = Draw.loadImage(12);
            iconRight = Draw.loadImage(13);
            iconEdgeColors = getEdgeColors(icon);
        } 
        // Sets rowHeight per kind. Multi-line kinds count font-4 lines, plus one icon height for
        // the button strip on the last line; for kind 3 that is 2 + 5 lines.
        switch(tableKind) {
        default:
            rowHeight = Draw.fontHeight(getFontSize()) + 2 + 1;
            break;
        case 1:
            // Kind 1 subscribes and then sizes the table from the active list through loadQuotes;
            // each row is as tall as its background image.
            FormController.sendInstrumentSubscription(0);
            loadQuotes();
            icon = Draw.loadImage(90);
            iconRight = Draw.loadImage(91);
            open = Draw.loadImage(81);
            openRight = Draw.loadImage(82);
            close = Draw.loadImage(79);
            closeRight = Draw.loadImage(80);
            iconEdgeColors = getEdgeColors(icon);
            openEdgeColors = getEdgeColors(open);
            closeEdgeColors = getEdgeColors(close);
            rowHeight = icon.getHeight();
            break;
        case 2:
            rowHeight = 2 + (Draw.fontHeight(4) * 4) + icon.getHeight();
            break;
        case 3:
            rowHeight = 2 + Draw.fontHeight(4) * 5;
            break;
        case 4:
            rowHeight = 2 + (Draw.fontHeight(4) * 4) + icon.getHeight();
            break;
        case 5:
            rowHeight = 2 + (Draw.fontHeight(4) * 4) ;
            break;
        case 6:
            // Screens under 260 px tall get pixel scrolling for this kind. The height is one text
            // line, which getRowHeight multiplies by the row's line count.
            if(canvas.getHeight() < 260)
                partialRows = true;
            rowHeight = Draw.fontHeight(4);
            break;
        case 7:
            // Matches paintCell case 7: the 2 + 1 + 2 + 2 + 1 pixels of spacing there add up to 8,
            // plus one font-1 line and two font-2 lines.
            rowHeight = 8 + (Draw.fontHeight(2) << 1) + Draw.fontHeight(1);
            break;
        case 8:
            rowHeight = 2 + Draw.fontHeight(4) + icon.getHeight();
            break;
        case 9:
            partialRows = true;
            icon = Draw.loadImage(18);
            iconRight = Draw.loadImage(19);
            iconEdgeColors = getEdgeColors(icon);
            open = Draw.loadImage(16);
            openRight = Draw.loadImage(17);
            openEdgeColors = getEdgeColors(open);
            // Name line, the top and bottom bubble images and 4 px of spacing; getRowHeight adds
            // each message's extra text height on top.
            rowHeight = Draw.fontHeight(getFontSize()) + icon.getHeight() + open.getHeight() + 4;
            break;
        case 10:
        case 11:
            rowHeight = Draw.fontHeight(getFontSize()) + 2;
            break;
        }
    }

    // view contents changed
    private void updateRows(int aRowCount, int aColCount, int aSelected,
        boolean withTotalRow) {

        // With withTotalRow set and more than one entry, a total row follows the entries.
        if(withTotalRow && aRowCount > 1) ++aRowCount;

        // setDimensions runs only when the count changes, and a negative count never reaches it.
        if(getRowCount() != aRowCount && aRowCount >= 0)
            setDimensions(aRowCount, aColCount, aSelected);

        if(getSelected() != aSelected)
            setSelected(aSelected);

        // Re-clamps the current position, since fewer rows can move the end position up; this also
        // refreshes visibleRows for the new rows.
        scrollTo(topRow, topRowOffset);

    }

    public void setupCells() {

        // Runs at the start of every paint, so each kind shows FormController's current counts and
        // selections; kind 6, 10 and 11 pass -1, which setSelected ignores.
        switch(tableKind) {
        default:
            break;
        case 1:
            break;
        case 2:
            updateRows(FormController.positionCount, 3, FormController.positionSelection, true);
            break;
        case 3:
            updateRows(FormController.closedCount, 3, FormController.closedSelection, true);
            break;
        case 4:
            updateRows(FormController.orderRowCount, 3, FormController.orderSelection, false);
            break;
        case 5:
            updateRows(FormController.historyCount, 3, FormController.historySelection, false);
            break;
        case 6:
            updateRows(FormController.aggregateCount, 3, -1, true);
            break;
        case 7:
            updateRows(FormController.messageCount, 1, FormController.selectedMessage, false);
            break;
        case 8:
            updateRows(FormController.alertInstrumentIds != null ? FormController.alertInstrumentIds.length : 0, 3, FormController.alertSelection, false);
            break;
        case 9:
            updateRows(FormController.chatCount, 1, FormController.chatSelection, false);
            break;
        case 10:
            updateRows(FormController.userNames.length, 1, -1, false);
            break;
        case 11:
            updateRows(FormController.roomNames.length, 1, -1, false);
            break;
        }
    }

    // Variable heights
    public int getRowHeight(int y) {

        // Index positionCount and above is the total row appended by updateRows, one line tall
        // plus 2 px.
        if(tableKind == 2 && y >= FormController.positionCount)
            return Draw.fontHeight(4) + 2;

        if(tableKind == 3 && y >= FormController.closedCount)
            return Draw.fontHeight(4) + 2;

        // Counts the lines paintCell draws for this kind: 8 always, 2 more for stop values, 2 for
        // limit values, and 2 section headings when either exists. Example: stop only gives m =
        // 12, so the row is 2 + 12 * rowHeight.
        if(tableKind == 6) {

            if(y >= FormController.aggregateCount)
                return Draw.fontHeight(4) + 2;

            int m = 0;
            boolean hasStop = FormController.aggregateStops[0][y] != null && FormController.aggregateStops[0][y].length() > 0 ||
                FormController.aggregateStops[1][y] != null && FormController.aggregateStops[1][y].length() > 0;
            boolean hasLimit = FormController.aggregateLimits[0][y] != null && FormController.aggregateLimits[0][y].length() > 0 ||
                FormController.aggregateLimits[1][y] != null && FormController.aggregateLimits[1][y].length() > 0;
            m = 8 + (hasStop ? 2 : 0) + (hasLimit ? 2 : 0) + ((hasStop || hasLimit) ? 2 : 0);
            return 2 + rowHeight * m;
        }
        // Chat rows grow by the stored extra height of their message text; rows with no entry keep
        // the base height.
        if(tableKind == 9 && FormController.messageExtraHeights != null && y < FormController.messageExtraHeights.length)
            return rowHeight + FormController.messageExtraHeights[y];

        return rowHeight;

    }

    // Paints one cell
    public void paintCell(Graphics g, int y, int col, int tx, int ty) {

        // Moves the top row up by the frozen offset so its hidden part falls outside the clip set
        // by paint.
        if(y == topRow)
            ty -= rowShift;
        int yx = ty;
        int foff = 0;
        int xx = tx + 3;
        boolean bordered = false;


        // The list-style kinds 7, 9, 10 and 11 draw their own backgrounds and skip the grid. All
        // others get stripes alternating by row parity, plus the border drawn at the end.
        if(tableKind != 7 && tableKind != 9 && tableKind != 10 && tableKind != 11) {
            if(y % 2 == 0) 
                g.setColor(0x1E1E1E); // Table background 1.
            else
                g.setColor(0x3C3C3C); // Table background 2.
            g.fillRect(tx, ty, colWidths[col], getRowHeight(y));
            bordered = true;
            if(icon != null)
                foff = (icon.getHeight() - lineHeight)>>1;
        }

        switch(tableKind) {
            default:
                break;

            case 1:
                break;
                
            case 2:
                // Rows below positionCount are entries and the rest is the total row.
                // positionFields holds 16 entries per row, and entry y * 16 + k is passed to
                // drawData together with positionData[y].
                if(y < FormController.positionCount) {
                    // The sign of the row's profit picks one colour for both the points and the
                    // money result.
                    int resultColor = FormController.positionProfits[y] >= 0.0 ? 0x800080 : 0xff000080;
                    if(col == 0) {
                        xx--;
                        Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 1], xx, yx, 0, -124);
                        yx += lineHeight;
                        Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 2], xx, yx, 0, 4 + (((FormController.positionFlags[y] & 4) == 0) ? 0xff000080 : 0x00ff80));
                        yx += lineHeight;
                        Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 3], xx, yx, 0, -124);
                        yx += lineHeight;
                        // drawText's return value is used as the x for the value, so each value
                        // follows its label on the same line.
                        int priceX = Draw.drawText(g, headerParts[1], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 4], priceX, yx, 0, -124);
                        yx += lineHeight;
                        // Last line of the cell: a button strip with its caption centred (anchor
                        // 1) on the strip's midpoint.
                        paintIcons(g, xx, yx, colWidths[col] - 6, icon, iconRight, iconEdgeColors);
                        Draw.drawText(g, headerParts[9], xx + ((colWidths[col] - 6) >> 1), yx + foff, 1, -124);
                    } else if(col == 1) {
                        int pointsX = Draw.drawText(g, headerParts[2], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 8], pointsX, yx, 0, 4 + resultColor);
                        yx += lineHeight;
                        int moneyX = Draw.drawText(g, headerParts[3], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 9], moneyX, yx, 0, 4 + resultColor);
                        // Jumps two lines to draw the limit on the fourth line, then steps back
                        // one to draw the stop on the third, and finally moves two lines down to
                        // the button row.
                        yx += lineHeight << 1;
                        int limitX = Draw.drawText(g, headerParts[5], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 13], limitX, yx, 0, 4 + (((FormController.positionFlags[y] & 0x10) == 0) ? 0xa9a9a980 : 0xffffff80));
                        yx -= lineHeight;
                        int stopX = Draw.drawText(g, headerParts[4], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 12], stopX, yx, 0, 4 + (((FormController.positionFlags[y] & 8) == 0) ? 0xa9a9a980 : 0xffffff80));
                        yx += lineHeight << 1;
                        paintIcons(g, xx, yx, colWidths[col] - 6, icon, iconRight, iconEdgeColors);
                        Draw.drawText(g, headerParts[10], xx + ((colWidths[col] - 6) >> 1), yx + foff, 1, -124);
                    } else {
                        yx += 2 * lineHeight;
                        Draw.drawText(g, headerParts[6], xx, yx, 0, -1448498812);
                        yx += lineHeight;
                        Draw.drawText(g, headerParts[7], xx, yx, 0, -1448498812);
                        // Resets to the fifth line directly so that this column's button lines up
                        // with the buttons in columns 0 and 1.
                        yx = ty + 4 * lineHeight;
                        paintIcons(g, xx, yx, colWidths[col] - 6, icon, iconRight, iconEdgeColors);
                        Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 5], xx + ((colWidths[col] - 6) >> 1), yx + foff, 1, -124);
                    }
                } else if(col == 0)
                    Draw.drawText(g, headerParts[8], xx, yx, 0, -124);
                else if(col == 1) { 
                    int resultColor = FormController.positionData[y][FormController.positionFields[y * 16 + 9]] == BitmapFont.toGlyphIndex('-') ? 0xff000080 : 0x800080;
                    Draw.drawData(g, FormController.positionData[y], FormController.positionFields[y * 16 + 9], xx, yx, 0, 4 + resultColor);
                    break;
                }
                break;

            case 3:
                // closedFields holds 15 entries per row, indexed the same way as positionFields.
                if(y < FormController.closedCount) {
                    if(col == 0) {
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 1], xx, yx, 0, -124);
                        yx += lineHeight;
                        // The colour for field 2 depends on whether field 3's first byte is the
                        // minus glyph.
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 2], xx, yx, 0, 4 + ((FormController.closedData[y][FormController.closedFields[y * 15 + 3]] == BitmapFont.toGlyphIndex('-')) ? 0xff000080 : 0x00ff80));
                        yx += lineHeight;
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 3], xx, yx, 0, -124);
                        yx += lineHeight;
                        paintIcons(g, xx - 1, yx, colWidths[col] - 4, icon, iconRight, iconEdgeColors);
                        Draw.drawText(g, headerParts[1], xx + ((colWidths[col] - 6) >> 1), yx + foff, 1, -124);
                    } else if(col == 1) {
                        int resultColor = (FormController.closedData[y][FormController.closedFields[y * 15 + 8]] == BitmapFont.toGlyphIndex('-')) ? 0xff000080 : 0x800080;
                        int openX = Draw.drawText(g, headerParts[2], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 4], openX, yx, 0, -124);
                        yx += lineHeight;
                        int closeX = Draw.drawText(g, headerParts[3], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 5], closeX, yx, 0, -124);
                        yx += lineHeight;
                        int pointsX = Draw.drawText(g, headerParts[4], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 14], pointsX, yx, 0, 4 + resultColor);
                        yx += lineHeight;
                        int moneyX = Draw.drawText(g, headerParts[5], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 8], moneyX, yx, 0, 4 + resultColor);
                        yx += lineHeight;
                    } else {
                        int openX = Draw.drawText(g, headerParts[6], xx, yx, 0, -1448498812);
                        int openEndX = Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 9], openX, yx, 0, -124);
                        yx += lineHeight;
                        // Drawn at openEndX, the x where the value above ended, so the second
                        // value is placed against the end of the first.
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 10], openEndX, yx, 2, -124);
                        yx += lineHeight;
                        int closeX = Draw.drawText(g, headerParts[7], xx, yx, 0, -1448498812);
                        int closeEndX = Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 11], closeX, yx, 0, -124);
                        yx += lineHeight;
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 12], closeEndX, yx, 2, -124);
                        yx += lineHeight;
                        int reasonX = Draw.drawText(g, headerParts[8], xx, yx, 0, -1448498812);
                        Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 13], reasonX, yx, 0, -124);
                    }
                } else if(col == 0)
                    Draw.drawText(g, headerParts[9], xx, yx, 0, -124);
                else if(col == 1) {
                    int resultColor = ((FormController.closedData[y][FormController.closedFields[y * 15 + 8]] == BitmapFont.toGlyphIndex('-')) ? 0xff000080 : 0x800080);
                    Draw.drawData(g, FormController.closedData[y], FormController.closedFields[y * 15 + 8], xx, yx, 0, 4 + resultColor);
                    break;
                }
                break;

            case 4:
                if(col == 0) {
                    xx--;
                    Draw.drawData(g, FormController.orderData[y], FormController.orderFields[y * 14 + 1], xx, yx, 0, -124);
                    yx += lineHeight;
                    Draw.drawData(g, FormController.orderData[y], FormController.orderFields[y * 14 + 2], xx, yx, 0, 4 + (((FormController.orderFlags[y] & 4) == 0) ? 0xff000080 : 0x00ff80));
                    yx += lineHeight;
                    int volumeX = Draw.drawText(g, headerParts[0], xx, yx, 0, -1448498812);
                    Draw.drawData(g, FormController.orderData[y], FormController.orderFields[y * 14 + 3], volumeX, yx, 0, -124);
                    yx += lineHeight;
                    int priceX = Draw.drawText(g, headerParts[1], xx, yx, 0, -1448498812);
                    Draw.drawData(g, FormController.orderData[y], FormController.orderFields[y * 14 + 4], priceX, yx, 0, 4 + (((FormController.orderFlags[y] & 8) == 0) ? 0xa9a9a980 : 0xffffff80));
                    yx += lineHeight;
                    paintIcons(g, xx, yx, colWidths[col] - 6, icon, iconRight, iconEdgeColors);
                    Draw.drawText(g, headerParts[2], xx + ((colWidths[col] - 6) >> 1), yx + foff, 1, -124);
                } else if(col == 1) {
                    Draw.drawText(g, headerParts[3], xx, yx, 0, -1448498812);
                    yx += lineHeight;
                    Draw.drawData(g, FormController.orderData[y], FormController.orderFields[y * 14 + 7], xx, yx, 0, 4 + (((FormController.orderFlags[y] & 0x10) == 0) ? 0xa9a9a980 : 0xffffff80));
                    yx += lineHeight;
                    Draw.drawText(g, headerParts[4], xx, yx, 0, -1448498812);
                    yx += lineHeight;
                    Draw.drawData(g, FormController.orderData[y], FormController.orderFields[y * 14 + 8], xx, yx, 0, 4 + (((FormController.orderFlags[y] & 0x20) == 0) ? 0xa9a9a980 : 0xffffff80));
                    yx += lineHeight;
                    paintIcons(g, xx, yx, colWidths[col] - 6, icon, iconRight, iconEdgeColors);
                    Draw.drawText(g, headerParts[5], xx + ((colWidths[col] - 6) >> 1), yx + foff, 1, -124);
                } else {
                    int createdX = Draw.drawText(g, headerParts[6], xx, yx, 0, -1448498812);
                    // Only the first five characters are shown, which matches the "00:00 " width
                    // template in initColumns.
                    String created = FormController.decodeString(FormController.orderData[y], FormController.orderFields[y * 14 + 6]);
                    if(created.length() > 5) {
                        created = created.substring(0, 5);
                    }
                    Draw.drawText(g, created, createdX, yx, 0, -124);
                    yx += lineHeight;
                    Draw.drawData(g, FormController.orderData[y], FormController.orderFields[y * 14 + 5], xx, yx, 0, -124);
                    yx += lineHeight;
                    Draw.drawText(g, headerParts[7], xx, yx, 0, -1448498812);
                    yx += lineHeight;
                    // Flag bit 4 picks which price getPriceText returns for the order's
                    // instrument.
                    Draw.drawText(g, FormController.getPriceText((FormController.orderFlags[y] & 4) == 0, FormController.orderInstruments[y]), xx, yx, 0, -124);
                    yx += lineHeight;
                    paintIcons(g, xx, yx, colWidths[col] - 6, icon, iconRight, iconEdgeColors);
                    Draw.drawText(g, headerParts[8], xx + ((colWidths[col] - 6) >> 1), yx + foff, 1, -124);
                    break;
                }
                break;

            case 5:
                // Every column of this kind draws one pixel further left than the default inset.
                xx--;
                if(col == 0) {
                    int submittedX = Draw.drawText(g, headerParts[0], xx, yx, 0, -1448498812);
                    int submittedEndX = Draw.drawText(g, FormController.decodeString(FormController.historyData[y], FormController.historyFields[y * 23 + 14]), submittedX, yx, 0, -124);
                    yx += lineHeight;
                    Draw.drawData(g, FormController.historyData[y], FormController.historyFields[y * 23 + 13], submittedEndX, yx, 2, -124);
                    yx += lineHeight;
                    // Adds the width of a space after field 1 so that field 2 follows it on the
                    // same line.
                    int nextX = Draw.stringWidth(" ", 4) + Draw.drawData(g, FormController.historyData[y], FormController.historyFields[y * 23 + 1], xx, yx, 0, -124);
                    Draw.drawData(g, FormController.historyData[y], FormController.historyFields[y * 23 + 2], nextX, yx, 0, 4 + (((FormController.historyFlags[y] & 1) == 0) ? 0xff000080 : 0x00ff80));
                    yx += lineHeight;
                    int volumeX = Draw.drawText(g, headerParts[1], xx, yx, 0, -1448498812);
                    Draw.drawData(g, FormController.historyData[y], FormController.historyFields[y * 23 + 3], volumeX, yx, 0, -124);
                    break;
                } else if(col == 1) {
                    int executedX = Draw.drawText(g, headerParts[2], xx, yx, 0, -1448498812);
                    int executedEndX = Draw.drawText(g, FormController.decodeString(FormController.historyData[y], FormController.historyFields[y * 23 + 16]), executedX, yx, 0, -124);
                    yx += lineHeight;
                    Draw.drawData(g, FormController.historyData[y], FormController.historyFields[y * 23 + 15], executedEndX, yx, 2, -124);
                    yx += lineHeight;
                    int typeX = Draw.drawText(g, headerParts[3], xx, yx, 0, -1448498812);
                    Draw.drawData(g, FormController.historyData[y], FormController.historyFields[y * 23 + 9], typeX, yx, 0, -124);
                    yx += lineHeight;
                    int priceX = Draw.drawText(g, headerParts[4], xx, yx, 0, -1448498812);
                    Draw.drawData(g, FormController.historyData[y], FormController.historyFields[y * 23 + 4], priceX, yx, 0, -124);
                    break;
                } else if(col == 2) {
                    Draw.drawText(g, headerParts[6], xx, yx, 0, -1448498812);
                    yx += lineHeight;
                    Draw.drawData(g, FormController.historyData[y], FormController.historyFields[y * 23 + 10], xx, yx, 0, -124);
                    // Moves the button up so its bottom meets the end of the fourth text line,
                    // inside the 2 + 4 lines row height set in loadResources.
                    yx += lineHeight * 3 - icon.getHeight();
                    paintIcons(g, xx - 1, yx, colWidths[col] - 2, icon, iconRight, iconEdgeColors);
                    Draw.drawText(g, headerParts[5], xx + ((colWidths[col] - 6) >> 1), yx + foff, 1, -124);
                    break;
                }
                break;

            case 6:  
                if(y < FormController.aggregateCount) {
                    // Computed exactly as in getRowHeight, so the lines drawn match the height
                    // reserved for the row.
                    boolean hasStop = FormController.aggregateStops[0][y] != null && FormController.aggregateStops[0][y].length() > 0 ||
                        FormController.aggregateStops[1][y] != null && FormController.aggregateStops[1][y].length() > 0;
                    boolean hasLimit =  FormController.aggregateLimits[0][y] != null && FormController.aggregateLimits[0][y].length() > 0 ||
                        FormController.aggregateLimits[1][y] != null && FormController.aggregateLimits[1][y].length() > 0;
                    if(col == 0) {
                        // Instrument name centred over the label column.
                        Draw.drawText(g, FormController.instrumentNames[FormController.findInstrumentIndex(FormController.aggregateInstrumentIds[y])], xx + ((colWidths[col] - 6) >> 1), yx, 1, -124);
                        yx += lineHeight;
                        Draw.drawText(g, headerParts[0], xx, yx, 0, -1448498812);
                        yx += lineHeight;
                        Draw.drawText(g, headerParts[1], xx, yx, 0, -1448498812);
                        yx += lineHeight;
                        Draw.drawText(g, headerParts[2], xx, yx, 0, -1448498812);
                        yx += lineHeight;
                        if(hasStop || hasLimit) {
                            Draw.drawText(g, headerParts[3], xx + ((colWidths[col] - 6) >> 1), yx, 1, -124);
                            yx += lineHeight;
                        }
                        if(hasStop) {
                            Draw.drawText(g, headerParts[4], xx, yx, 0, -1448498812);
                            yx += lineHeight;
                        }
                        if(hasLimit) {
                            Draw.drawText(g, headerParts[5], xx, yx, 0, -1448498812);
                            yx += lineHeight;
                        }
                        if(hasStop || hasLimit) {
                            Draw.drawText(g, headerParts[6], xx + ((colWidths[col] - 6) >> 1), yx, 1, -124);
                            yx += lineHeight;
                        }
                        if(hasLimit) {
                            Draw.drawText(g, headerParts[7], xx, yx, 0, -1448498812);
                            yx += lineHeight;
                        }
                        if(hasStop) {
                            Draw.drawText(g, headerParts[8], xx, yx, 0, -1448498812);
                            yx += lineHeight;
                        }
                        Draw.drawText(g, headerParts[9], xx + ((colWidths[col] - 6) >> 1), yx, 1, -124);
                        yx += lineHeight;
                        Draw.drawText(g, headerParts[10], xx, yx, 0, -1448498812);
                        yx += lineHeight;
                        Draw.drawText(g, headerParts[11], xx, yx, 0, -1448498812);
                        yx += lineHeight;
                        Draw.drawText(g, headerParts[12], xx, yx, 0, -1448498812);
                    } else {
                        // Columns 1 and 2 are the two sides, and col - 1 selects the matching
                        // entry in each two-element aggregate array.
                        Draw.drawText(g, col == 1 ? "Купил" : "Продал", xx + ((colWidths[col] - 6) >> 1), yx, 1, 4 + (col == 2 ? 0xff000080: 0x00ff80));
                        yx += lineHeight;
                        Draw.drawText(g, FormController.aggregateVolumes[col - 1][y], xx, yx, 0, -124);
                        yx += lineHeight;
                        Draw.drawText(g, FormController.aggregateAveragePrices[col - 1][y], xx, yx, 0, -124);
                        yx += lineHeight;
                        Draw.drawText(g, FormController.aggregateCurrentPrices[col - 1][y], xx, yx, 0, -124);
                        yx += lineHeight;
                        // Blank line opposite the section heading drawn in the label column, so
                        // values stay level with their labels.
                        if(hasStop || hasLimit) yx += lineHeight;
                        if(hasStop) {
                            Draw.drawText(g, FormController.aggregateStops[col - 1][y], xx, yx, 0, -124);
                            yx += lineHeight;
                        }
                        if(hasLimit) {
                            Draw.drawText(g, FormController.aggregateLimits[col - 1][y], xx, yx, 0, -124);
                            yx += lineHeight;
                        }
                        if(hasStop || hasLimit) yx += lineHeight;
                        if(hasLimit) {
                            String p = FormController.aggregateLimitProfits[col - 1][y];
                            // A leading '-' picks the colour for negative results; null or empty
                            // strings take the other colour.
                            Draw.drawText(g, p, xx, yx, 0, 4 + ((p != null && p.length() > 0 && p.charAt(0) == '-') ? 0xff000080 : 0x800080));
                            yx += lineHeight;
                        }
                        if(hasStop) {
                            String p = FormController.aggregateStopLosses[col - 1][y];
                            Draw.drawText(g, p, xx, yx, 0, 4 + ((p != null && p.length() > 0 && p.charAt(0) == '-') ? 0xff000080 : 0x800080));
                            yx += lineHeight;
                        }
                        yx += lineHeight;
                        String p = FormController.aggregateOpenResults[col - 1][y];
                        Draw.drawText(g, p, xx, yx, 0, 4 + ((p != null && p.length() > 0 && p.charAt(0) == '-') ? 0xff000080 : 0x800080));
                        yx += lineHeight;
                        p = FormController.aggregateClosedResults[col - 1][y];
                        Draw.drawText(g, p, xx, yx, 0, 4 + ((p != null && p.length() > 0 && p.charAt(0) == '-') ? 0xff000080 : 0x800080));
                        yx += lineHeight;
                        p = FormController.aggregateTotalResults[col - 1][y];
                        Draw.drawText(g, p, xx, yx, 0, 4 + ((p != null && p.length() > 0 && p.charAt(0) == '-') ? 0xff000080 : 0x800080));
                        yx += lineHeight;
                    }
                } else if(col == 0)
                    Draw.drawText(g, headerParts[13], xx, yx, 0, -124);
                else if(col == 1) {
                    // Totals row: the buy and sell sums, with 2 decimals, coloured by sign.
                    int resultColor = FormController.buyTotal < 0.0 ? 0xff000080 : 0x800080;
                    Draw.drawText(g, FormController.formatDecimals(FormController.buyTotal, 2), xx, yx, 0, 4 + resultColor);
                    break;
                } else if(col == 2) {
                    int resultColor = FormController.sellTotal < 0.0 ? 0xff000080 : 0x800080;
                    Draw.drawText(g, FormController.formatDecimals(FormController.sellTotal, 2), xx, yx, 0, 4 + resultColor);
                    break;
                }
                break;

            case 7:
                yx += 2;
                // messageOffsets has two entries per message: the even one is the header line
                // drawn here and the odd one is the body.
                Draw.drawData(g, FormController.messageData, FormController.messageOffsets[y << 1], tx+2, yx, 0, 0xa5a5a581);
                yx += 1 + Draw.fontHeight(1);
                g.setColor(0xd8d8d8);
                Draw.drawLine(g, tx+6, yx, tx + colWidths[col] - 6, yx);
                yx += 2;
                textView.setText(FormController.decodeString(FormController.messageData,
                    FormController.messageOffsets[1 + (y << 1)]));
                // The body wraps to nine tenths of the width less 4; for a 200 px column that is 9
                // * 196 / 10 = 176.
                textView.setContentWidth(9 * (colWidths[col]-4)/10);
                textView.layoutLines(true,false,0);
                // The byte just before the header field decides whether a ">" marker is drawn at
                // the right edge.
                if(FormController.messageData[FormController.messageOffsets[2*y]-1]==1)
                    Draw.drawText(g, ">", tx + colWidths[col] - 6, yx, 2, 131);
                for(int i=0; i<textView.lines.size(); i++) { 
                    Draw.drawText(g, textView.lines.elementAt(i).toString(),
                        tx+4, yx+i*Draw.fontHeight(2), 0, 2);
                    if(i==1) break; // at most two lines
                }
                yx += 2 + (Draw.fontHeight(2)<<1);

                g.setColor(0xa5a5a5);
                Draw.drawLine(g, tx, yx, tx + colWidths[col], yx);
                yx++;
                g.setColor(0xbbbbbb);
                Draw.drawLine(g, tx, yx, tx + colWidths[col], yx);

                // Empties the shared text view so the next cell starts from nothing.
                textView.setText("");
                break;

            case 8:
                // The instrument index supplies the name in column 0 and is also passed to
                // formatPadded for the price.
                byte instrument = FormController.findInstrumentIndex(FormController.alertInstrumentIds[y]);
                if(col == 0)
                    Draw.drawText(g, FormController.instrumentNames[instrument], xx, yx + ((getRowHeight(y) - lineHeight) >> 1), 0, -124);
                else if(col == 1) {
                    Draw.drawText(g, headerParts[0], xx, yx, 0, -1448498812);
                    int priceX = Draw.drawText(g, (FormController.alertDirections[y] == 0 ? "Выше" : "Ниже")+" ", xx, yx + lineHeight, 0, -124);
                    Draw.drawText(g, FormController.formatPadded(FormController.alertPrices[y], instrument), priceX, yx + lineHeight, 0, -124);
                } else if(col == 2) {
                    int windowX = Draw.drawText(g, headerParts[1], xx, yx, 0, -1448498812);
                    // Window code 0 and 1 have their own captions, and every other value shares
                    // the third.
                    String windowName   = FormController.alertWindows[y] == 0 ? "Без окна" : (FormController.alertWindows[y] == 1 ? "Сделки" : "График");
                    Draw.drawText(g, windowName, windowX, yx, 0, -124);

                    yx += lineHeight;
                    paintIcons(g, xx - 1, yx, colWidths[col] - 4, icon, iconRight, iconEdgeColors);
                    Draw.drawText(g, headerParts[2], xx + ((colWidths[col] - 6) >> 1), yx + foff, 1, -124);
                }
                break;

            case 9:
                int fh = Draw.fontHeight(getFontSize());
                // Chat cells use a fixed 4 px inset, measured from tx, in place of the usual tx +
                // 3.
                xx = 4;

                yx += 2;
                paintIcons(g, tx + xx, yx, colWidths[col] - (xx<<1), icon, iconRight, iconEdgeColors);
                int bubbleColor = FormController.senderColors[y]; 
                // Sender colour 0 means the bubble keeps the bare image with no fill.
                if(bubbleColor != 0) {
                    g.setColor(bubbleColor);
                    g.fillRect(tx + xx + 3, yx + 1, colWidths[col] - 6 - (xx << 1), icon.getHeight() - 2);
                    Draw.drawLine(g, tx + xx + 2, yx + 2, tx + xx + 2, yx + icon.getHeight() - 2);
                    Draw.drawLine(g, tx + xx + 1, yx + 3, tx + xx + 1, yx + icon.getHeight() - 2);
                    Draw.drawLine(g, tx + 1 + colWidths[col] - 6 - 2, yx + 2,
                        tx + 1 + colWidths[col] - 6 - 2, yx + icon.getHeight() - 2);
                    Draw.drawLine(g, tx + 2 + colWidths[col] - 6 - 2, yx + 3,
                        tx + 2 + colWidths[col] - 6 - 2, yx + icon.getHeight() - 2);
                }
                int r = (bubbleColor >>> 16) & 0xff;
                int gn = (bubbleColor >>> 8) & 0xff;
                int b = bubbleColor & 0xff;
                int nameColor;
                if(r <= 153 && gn <= 153 && b <= 153) {
                    nameColor = 0xffffff80;
                } else {
                    r = r - 153;
                    gn = gn - 153;
                    b = b - 153;
                    if(r < 0) r = 0;
                    if(gn < 0) gn = 0;
                    if(b < 0) b = 0;
                    nameColor = (r << 24) + (gn << 16) + (b << 8) + 128;
                }
                // Saves the vertical clip so it can be restored after the name line.
                int clipY = g.getClipY();
                int clipH = g.getClipHeight();
                // The time is drawn first; drawText's return value minus tx becomes the clip width
                // for the header line, so the sender name is cut off at that x.
                Draw.setClip(g, tx, yx, Draw.drawText(g, 
                        FormController.formatTime(FormController.messageTimes[y], true), tx + 
                        colWidths[col] - xx - 5, yx, 2, getFontSize()+nameColor) - tx, 
                    fh, false);
                Draw.drawText(g, FormController.senderNames[y], tx + xx + 3, yx, 0, getFontSize()+nameColor);
                yx += fh;
                // Restores the saved vertical clip, limited to this cell's width, for the body
                // lines.
                Draw.setClip(g, tx, clipY, colWidths[col], clipH);
                int lineCount = FormController.messageLines[y].size();
                // Empty messages still get one body strip so the bubble keeps its shape.
                if(lineCount < 1) lineCount = 1;
                for(int j1 = 0; j1 < lineCount; j1++) {
                    g.setColor(0x484d53);
                    Draw.drawLine(g, tx + xx, yx + 1, tx + xx, yx + fh - 1);
                    Draw.drawLine(g, tx + colWidths[col] - 5, yx + 1,
                        tx + colWidths[col] - 5, yx + fh - 1);
                    if(FormController.messagePersonal[y])
                        g.setColor(0xa5a5a5);
                    else
                        g.setColor(0xf4f4f4);
                    // + binds tighter than <<, so this is (xx + 1) << 1, a 10 px total inset with
                    // xx at 4.
                    g.fillRect(tx + xx + 1, yx + 1, colWidths[col] - (xx + 1 << 1), fh);
                    if(j1 < FormController.messageLines[y].size()) {
                        String line = FormController.messageLines[y].elementAt(j1).toString();
                        // black: text without a colour of its own takes the fill's
                        Draw.drawText(g, line, tx + xx + 1, yx, 0, getFontSize() + 128);
                    }
                    yx += fh;
                }
                // The bottom bubble edge closes the message below its last line.
                paintIcons(g, tx + xx, yx, colWidths[col] - (xx << 1), open, openRight, openEdgeColors);
                // Personal messages get three extra lines along the bubble's bottom edge, each
                // matching their grey fill.
                if(FormController.messagePersonal[y]) {
                    g.setColor(0xa5a5a5);
                    Draw.drawLine(g, tx + xx + 2, yx, tx + colWidths[col] - xx - 3, yx);
                    Draw.drawLine(g, tx + xx + 2, yx + 1, tx + colWidths[col] - xx - 3, yx + 1);
                    Draw.drawLine(g, tx + xx + 4, yx + 2, tx + colWidths[col] - xx - 5, yx + 2);
                }
                break;

            case 10:
                int userFont = 3;
                Draw.drawText(g, FormController.userNames[y], 
                    tx + 7, yx, 0, userFont + (FormController.userColors[y]<<8) + 128); 
                g.setColor(0x303b48);               // separator line
                yx = yx + Draw.fontHeight(userFont); 
                Draw.drawLine(g, tx + 4, yx - 1, tx + colWidths[col] - 4, yx - 1); 
                break;

            case 11:
                int roomFont = 3;
                Draw.drawText(g, FormController.roomNames[y], 
                    tx + 7, yx, 0, roomFont);
                g.setColor(0x303b48);               // separator line
                yx = yx + Draw.fontHeight(roomFont);
                Draw.drawLine(g, tx + 4, yx, tx + colWidths[col] - 4, yx); 
                break;
        }

        // Every cell gets top and bottom lines; inner edges get a right line on the left cell and
        // a left line on the right cell, so shared edges are drawn twice.
        if(bordered) {
            g.setColor(0x000000);
            if(col < colCount - 1) { // Right
                Draw.drawLine(g, tx + colWidths[col] - 1, ty, tx + colWidths[col] - 1,
                    ty + getRowHeight(y) - 1);
            }
            if(col > 0) { // Left
                Draw.drawLine(g, tx, ty, tx, ty + getRowHeight(y) - 1);
            }
            Draw.drawLine(g, tx, ty + getRowHeight(y) - 1, tx + colWidths[col] - 1,     // Bottom
                ty + getRowHeight(y) - 1);
            Draw.drawLine(g, tx, ty, tx + colWidths[col] - 1, ty); // Top
        }
    }

    public void paint(Graphics g) {
        try {
            // Syncs counts and selection before any layout math uses rowCount.
            setupCells();

            // Freezes the offset for this frame; paintCell and the row loop below both read
            // rowShift.
            rowShift = topRowOffset;

            int aTableX = getX();
            int aTableY = getY();
            int aTableBottom = aTableY + getClampedHeight() - 1;
            int aTableRight = aTableX + getContentWidth() - 1;
            // The right edge is capped at x 431, the last pixel of the 432-wide clip set below.
            if(aTableRight > 431) {
                aTableRight = 431;
            }

            int headerHeight = 0 + rowHeight;
            // When the table is shorter than one row, the header background is cut to fit.
            if(aTableY + headerHeight > aTableBottom) {
                headerHeight = (aTableBottom + 1) - aTableY;
            }

            if(hasHeader) {
                g.setColor(0xb6dfff); // List header background
                Draw.fillRect(g, aTableX, aTableY, aTableRight - aTableX + 1, headerHeight);
            }

            Draw.setClip(g, 0, 0, 432, 240);
            int viewY = 0;

            g.setColor(0x5868a8);
            // Starts at the scrolled column and continues while the column's left edge is on
            // screen, so the last column may show only in part.
            for(int col = firstCol, x = aTableX; col < colCount && x <= aTableRight; x += colWidths[col], col++) {

                int ty = aTableY + viewY;
                int y = 0;

                // y 0 is the header slot and y >= 1 maps to body row topRow + y - 1; without a
                // header, slot 0 is skipped. Example: topRow 5 and y 1 paint row 5.
                for( ; y <= rowCount; ) {
                    if(hasHeader || y != 0) {

                        int rowToPaint = (topRow + y) - 1;

                        int rh = y == 0 ? rowHeight : getRowHeight(rowToPaint);

                        // Stops the column at the bottom edge or after the last row.
                        if(ty > aTableBottom || rowToPaint >= rowCount)
                            break;

                        // Adjust clipping width
                        int clipW;
                        if(x + colWidths[col] > aTableRight) {
                            clipW = (aTableRight - x) + 1;
                        } else {
                            clipW = colWidths[col] + 1;
                        }

                        // Adjust clipping height
                        int clipH;
                        if(ty + rh > aTableBottom) {
                            clipH = (aTableBottom - ty) + 1;
                        } else {
                            clipH = rh + 1;
                        }
                        boolean sel = (getSelected() == rowToPaint && getCursorCol() == col);

                        // Quote rows clip to the rest of the table width, since their background
                        // strip is drawn once across all columns.
                        if(tableKind == 1) {
                            Draw.setClip(g, x, ty, aTableRight - x, clipH);
                        } else {
                            Draw.setClip(g, x, ty, clipW, clipH);
                        }
                         
                        if(tableKind == 1) {
                            if(col == firstCol) {
                                // The row background strip is drawn once per row, at the first
                                // visible column.
                                paintIcons(g, x, ty, x + getContentWidth(), icon, iconRight, iconEdgeColors);
                            }
                        } else {
                            paintCell(g, rowToPaint, col, x, ty);
                        }

                        // Draw cell text
                        g.setColor(0x5868a8);
                        // Text is drawn only when at least 5 px of the cell are visible
                        // vertically.
                        if((clipH - 1 - 1 - 1) > 1) {
                            if(y == 0) {
                                // A header caption is centred when it fits in the clip width and
                                // left-aligned otherwise.
                                if(clipW > Draw.stringWidth(labels[col], getFontSize())) {
                                    Draw.drawText(g, labels[col], x + clipW / 2, 1 + ty + 1 + 1, 1, getFontSize());
                                } else {
                                    Draw.drawText(g, labels[col], x + 1 + 1, 1 + ty + 1 + 1, 0, getFontSize());
                                }
                            } else if(tableKind == 1) {

                                if(col == 1 || col == 2) {
                                    // Trend value 2 picks the open image pair (highlight 1), 1
                                    // picks the close pair (highlight 2), and anything else draws
                                    // no highlight.
                                    byte instrument = FormController.activeIndexes[rowToPaint];
                                    byte highlight = 0;

                                    if(col == 1) {
                                        if(FormController.bidTrends[instrument] == 2)
                                            highlight = 1;
                                        else if(FormController.bidTrends[instrument] == 1)
                                            highlight = 2;

                                        Draw.drawImage(g, Draw.loadImage(89), x-1, ty, 20);

                                    } else {
                                        if(FormController.askTrends[instrument] == 2)
                                            highlight = 1;
                                        else if(FormController.askTrends[instrument] == 1)
                                            highlight = 2;

                                        Draw.drawImage(g, Draw.loadImage(89), x-1, ty, 20);

                                    }
                                    if(highlight != 0) {
                                        // Vertically centres the highlight strip within the row
                                        // height.
                                        int foff = (rh - open.getHeight())>>1;
                                        if(highlight == 1) {
                                            paintIcons(g, x + 2, ty + foff, colWidths[col] - (col == 1 ? 3 : 5), open, openRight, openEdgeColors);
                                        } else {
                                            paintIcons(g, x + 2, ty + foff, colWidths[col] - (col == 1 ? 3 : 5), close, closeRight, closeEdgeColors);
                                        }
                                    }

                                    Draw.drawText(g, col == 1 ? "Sell" : "Buy", x + 4, ty, 0, -124);

                                }

                                // The main value sits one font-1 line below the top; column 0 uses
                                // that top line for the quote time.
                                int yx = ty + Draw.fontHeight(1);
                                int font = 3;
                                if(col == 0) {
                                    font = 0x83;
                                    Draw.drawText(g, getQuoteText(rowToPaint, 1), x + 5, ty + 1, 0, 1);
                                }

                                // Column 0 shows the symbol, with the quote info above it. Columns
                                // 1 and 2 map to the sell and buy prices in getQuoteText, at
                                // indices 2 and 3.
                                Draw.drawText(g, getCellText(rowToPaint, col == 0 ? col : col + 1), x + colWidths[col] / 2, yx, 1, font);
                            }

                        }

                        ty += rh;

                        // After the top row, following rows move up by the frozen offset so they
                        // join the shifted top row without a gap.
                        if(rowShift < rh && rowToPaint == topRow) {
                            ty -= rowShift;
                        }
                    }
                    y++;
                }

            }

            // Called after the cells, so whatever the base class draws lands on top of them.
            super.paint(g);

        } catch(Exception e) {
        }
    }

    public void updateHeight() {
        // Without a canvas the base class decides. With one, the table stretches from its top to
        // just above the soft-key bar, or to the bottom edge when there is no bar.
        if(this.canvas == null) {
            super.updateHeight();
        } else {
            FormController form = (FormController)canvas;
            setContentHeight(form.getHeight() - 
                (form.softKeyBar != null ? form.softKeyBar.getContentHeight() : 0) - top - 1);
        }
    }

    public void setContentWidth(int width) {
        // A new width re-derives the columns, from colWeights when they are set and from
        // initColumns otherwise.
        super.setContentWidth(width);
        if(colWeights != null) {
            setColWeights(colWeights, width);
        } else {
            initColumns(width);
        }

    }

    public boolean isRowFullyVisible(int y) {
        // A row counts as fully shown when it is not the shifted top row and lies within
        // visibleRows. Example: topRow 3, offset 0 and visibleRows 4 make rows 3 to 6 fully
        // visible.
        return ((y > topRow || (y == topRow && topRowOffset <= 0)) && y <= topRow + (visibleRows - 1));
    }

    public boolean isColVisible(int col) {
        // Adds up the widths from firstCol to col; the column is visible only if its right edge
        // fits. Example: content 240, firstCol 0 and widths 100/100/100: column 1 fits at 200,
        // column 2 does not at 300.
        int tw = 0;
        for(int c = firstCol; c <= col && c < colCount; c++)
            tw += colWidths[c];
        return (col >= firstCol && tw <= getContentWidth());
    }

    public int getNavigationFlags() {
        int flags = 0;
        // Bits describe where the cursor can move: 1 up, 2 down, 4 left, 8 right. They use the bit
        // layout that handleKey tests on getScrollFlags.
        if(navigationMode == 1 && rowCount > 0 && colCount > 0) {
            int sel = getSelected();
            int col = getCursorCol();
            if(sel + 1 < rowCount)
                flags |= 2;
            if(sel > 0)
                flags |= 1;
            if(col > 0)
                flags |= 4;
            if(col + 1 < colCount)
                flags |= 8;
        }
        return flags;
    }

    public int getTotalWidth() {
        int w = 0;
        for(int c = 0; c < colCount; ++c)
            w += colWidths[c];
        return w;
    }

    /**
     * Same bit layout as getNavigationFlags, but for the view: 2 means rows are hidden below, 1 means the
     * view is scrolled down or partly into the top row, and 4 and 8 mean columns are hidden on the
     * left, or on the right up to lastFullCol.
     */
    public int getScrollFlags() {
        int flags = 0;
        if(navigationMode == 1) {
            if(topRow + visibleRows < rowCount) 
                flags |= 2;
            if(topRow > 0 || topRowOffset > 0)
                flags |= 1;
            if(firstCol > 0)
                flags |= 4;
            if(firstCol < lastFullCol)
                flags |= 8;
        }
        return flags;
    }

    private String getCellText(int row, int col) {
        // Kind 1 goes to getQuoteText, kind 8 maps columns to alert fields, and any other kind, or
        // an alert row past the array, yields an empty string.
        String str = "";
        if(tableKind == 1) {
            str = getQuoteText(row, col);
        } else if(tableKind == 8 && FormController.alertInstrumentIds != null && row < FormController.alertInstrumentIds.length) {
            switch(col) {
            case 0:
                str = FormController.instrumentNames[FormController.findInstrumentIndex(FormController.alertInstrumentIds[row])];
                break;
            case 1:
                str = FormController.formatWhole(FormController.alertPrices[row]);
                break;
            case 2:
                str = FormController.alertDirections[row] == 0 ? "Выше" : "Ниже";
                break;
            case 3:
                str = (FormController.alertWindows[row] == 0 ? "Без окна" : (FormController.alertWindows[row] == 1 ? "Сделки" : "График"));
                break;
            }
        }
        return str;
    }

    private String getQuoteText(int row, int col) {
        // Row indices pass through activeIndexes, so the table order can differ from the symbol
        // order.
        byte instrument = FormController.activeIndexes[row];
        String str = "";
        if(col == 0) {
            str = FormController.instrumentNames[instrument];
        } else if(col == 1) {
            str = FormController.quoteTimeTexts[instrument];
        } else if(col == 2) {
            str = FormController.bidTexts[instrument];
        } else if(col == 3) {
            str = FormController.askTexts[instrument];
        }
        return str;
    }

    private void loadQuotes() {
        // Rebuilds the active instrument list, then sizes the table to it with 3 columns and row 0
        // selected.
        FormController.rebuildActiveList();
        setDimensions(FormController.activeCount, 3, 0); // update table
    }

public int getTopRowOffset() {
    return topRowOffset;
}

// Handle taps on cells
public boolean onPointerPressed(int x, int y) {

    // Find tapped column
    int tapCol = -1;
    // x is measured from 0 at the left edge of the first visible column, and y from 0 at the top
    // of the header slot.
    int tapColX = -1;
    int tapRow = -1;
    int tapRowY = -1;

    int tx = 0;
    int ty = 0;
    if(hasHeader)
        ty += rowHeight;
    int c = firstCol;
    // Finds the column by adding widths from firstCol; a tap right of the last column leaves
    // tapCol at -1.
    for( ; c < colCount; c++) {
        if(x >= tx && x < tx + colWidths[c]) {
            tapCol = c;
            tapColX = x - tx;
            break;
        }
        tx += colWidths[c];
    }

    // Find tapped row
    int bottom = getY() + getClampedHeight() - 1;
    for(int r = topRow; r < rowCount; r++) {
        int rh = getRowHeight(r);
        // With pixel scrolling only the visible part of the top row counts, so later rows start at
        // the right y.
        if(partialRows && r == topRow)
            rh -= topRowOffset;
        if(y >= ty && y < ty + rh) {
            tapRow = r;
            tapRowY = y - ty;
            break;
        }
        ty += rh;
        // Rows below the table's bottom edge can't be hit, so the search stops there.
        if(ty > bottom)
            break;
    }

    // The cursor is set even when nothing was hit. setCursorCol stores -1, while setSelected ignores -1
    // and keeps the old selection.
    setCursorCol(tapCol);
    setSelected(tapRow);

    // Nothing hit: the cursor update stands, but no action or scrolling follows.
    if(tapRow < 0 || tapCol < 0)
        return true;

    // Take action
    int fh = Draw.fontHeight(4);

    switch(tableKind) {
        default:
            break;
        case 1:
            // this.selected holds the tapped row, since setSelected just accepted it; the row maps
            // to an instrument through activeIndexes.
            byte instrument = FormController.activeIndexes[this.selected];
            FormController.pickedInstrumentId = FormController.instrumentIds[instrument];
            FormController.showConfirmDialog("Сделка,73,График,74", FormController.instrumentNames[instrument], (byte) 1);
            break;
        case 2:
            // Buttons sit below about 11/3 text lines, for example 55 px when fh is 15. With more
            // than one position, the last row is the total row and has no buttons.
            if((FormController.positionCount <= 1 || tapRow < this.rowCount - 1) && tapRowY > 11*fh/3) {
                if(tapCol == 0) {
                    FormController.openScreen((byte) 13);
                    return true;
                } else if(tapCol == 1) {
                    FormController.openScreen((byte) 14);
                    return true;
                } else if(tapCol == 2) {
                    FormController.confirmClose();
                    return true;
                }
            }
            break;
        case 3:
            // Only column 0 of closed trades has a button, below 14/5 lines, for example 42 px
            // when fh is 15; the total row is excluded as in kind 2.
            if((FormController.closedCount <= 1 || tapRow < this.rowCount - 1)
                && tapRowY > 14*fh/5) {
                if(tapCol == 0) {
                    FormController.openScreen((byte) 18);
                    return true;
                }
            }
            break;
        case 4:
            if(tapRowY > 11*fh/3) {
                if(tapCol == 0) {
                    FormController.openScreen((byte) 20);
                    return true;
                } else if(tapCol == 1) {
                    FormController.openScreen((byte) 21);
                    return true;
                } else if(tapCol == 2) {
                    FormController.cancelOrder();
                    return true;
                }
            }
            break;
        case 5:
            // Only column 2's button, below the second text line, opens the detail screen.
            if(tapRowY > 2*fh && tapCol == 2) {
                FormController.openScreen((byte) 79);
                return true;
            }
            break;
        case 6:
            break;
        case 7:
            FormController.showSelectedItem();
            return true;
        case 8:
            if(tapCol == 2) {
                // A tap in column 2 removes the alert. Every tap on this kind returns before the
                // visibility adjustment below.
                FormController.removePriceAlert(tapRow);
            }
            return true;
        case 9:
            appendToMessage(tapRow, tapRowY);
            return true;
        case 10:
            selectUser(tapRow);
            return true;
        case 11:
            FormController.selectRoom(tapRow);
            return true;
    }
    
    // Update first column and visibility
    while(!isColVisible(tapCol) && firstCol < tapCol)
        firstCol++;
    if(isRowFullyVisible(tapRow) == false) {
        if(tapRow == this.topRow) {
            // The top row is partly hidden, so the offset is cleared to show it whole.
            scrollTo(topRow, 0); 
        } else {
            int viewH = getContentHeight();
            // Adds up the row heights from the view top to the tapped row, then works out how much
            // of that row is on screen. Example: view 100, 40 px rows, offset 0 and tapRow 2: it
            // starts at 80, 20 px show, and the table is dragged up by 20.
            int rowOffs = -topRowOffset;
            int r = topRow;
            for( ; r < tapRow; r++) {
                rowOffs += getRowHeight(r);
            }
            int pixelsToPartialRow = viewH - rowOffs;
            if(pixelsToPartialRow > 0 && 
               pixelsToPartialRow < getRowHeight(tapRow))
                handleTouch(0, 0, 0, 
                            getRowHeight(tapRow)-pixelsToPartialRow, 1);
        }   
    }
    lastActionMs = System.currentTimeMillis();
    clickedCol = tapCol;
    clickedRow = tapRow;
    Draw.repaint();

    return true;
}


private void selectUser(int tapRow) {
    // Taps past the end of userIds are ignored. The chosen user's name is put in front of the
    // message text.
    if(tapRow < FormController.userIds.length) {
        FormController.chatRecipientId = FormController.userIds[tapRow];
        FormController.chatInput = FormController.userNames[tapRow] + ": " + FormController.chatInput;
        // Returns to the screen that was open before the user list.
        FormController.openScreen(FormController.previousScreenId);
    }

}

private void appendToMessage(int tapRow, int tapRowY) {
    // Taps add quotes only while a message is being edited.
    if(!FormController.editingMessage)
        return;

    int fh = Draw.fontHeight(getFontSize());

    // Only messages of kind 0 that have text can be quoted.
    if(        tapRow < FormController.messageTexts.length && 
        FormController.messageKinds[tapRow] == 0) {

        String quote;
        // A tap below the name line quotes the text alone; a tap on the name line also quotes the
        // sender.
        if(tapRowY > fh)
            quote = "\"" + FormController.messageTexts[tapRow] + "\"";
        else 
            quote = "\"" + FormController.senderNames[tapRow] + ":"
                    + FormController.messageTexts[tapRow] + "\"";

        // The input field is looked up by its widget name on the owning form; without it the tap
        // does nothing.
        TextInputScreen input = (TextInputScreen) 
                ((FormController)canvas).findWidgetByName("e_msg");
        if(input != null) {
            String text = input.getText();
            // Adds a separating space unless the text is empty or already ends in one.
            if(text.length() > 0) {
                char lastChar = text.charAt(text.length()-1);
                if(lastChar != ' ') {
                    text += " ";
                }
            }
            input.setText(text + quote);
            // Keeps FormController's copy of the chat input in step with the field.
            FormController.chatInput = input.getText();
            Draw.repaint();
        }
    }

}

// Handle drag-scrolling column-wise and row-wise, but stay within table area
public boolean handleTouch(int xd, int yd, int xm, int ym, int mode) {

    // Mode 0 is touch-down; (xd, yd) is the down point and (xm, ym) the current one, so every
    // later call works from this snapshot.
    if(mode == 0) {
        // Save current top left corner if touched down
        savedTopRow = topRow;
        savedFirstCol = firstCol;
        savedCursorCol = cursorCol;
        savedOffset = topRowOffset;
    }

    boolean changed = false;

    // Move column based on absolute distance
    int dcol = 0;
    // Moving right (xm > xd) advances firstCol; each column passed needs at least half its width
    // of remaining distance. Example: 80 px columns and a 130 px drag: 130 passes the first column
    // and leaves 50, which passes the second, so dcol is 2 if lastFullCol allows.
    if(xd < xm) {
        int amt = xm - xd;
        for(int col = savedFirstCol; 
            amt >= (colWidths[col]>>1) && col < lastFullCol; col++)  {
            amt -= colWidths[col];
            ++dcol;
        }
    } else {
        int amt = xd - xm;
        for(int col = savedFirstCol - 1;
            col >= 0 && amt >= (colWidths[col]>>1); col--)  {
            amt -= colWidths[col];
            --dcol;
        }
    }
    int newFirstCol = savedFirstCol + dcol;
    if(newFirstCol != firstCol) {
        firstCol = newFirstCol;
        // The column cursor jumps to the new first column.
        cursorCol = firstCol; // Column cursor follows
        changed = true;
    }


    // Find top row and offset
    computeMaxTopRow();
    int oldOffset = topRowOffset;
    // A positive amount scrolls toward later rows and a negative one toward earlier rows, in
    // pixels from the touch-down position.
    int amt = ym - yd; // New scroll offset will be this amount
    int newTopRow = savedTopRow;
    int newTopRowOffset = savedOffset;
    if(amt >= 0) {
        for(int row = savedTopRow; row < rowCount; row++) {
            int rh = getRowHeight(row);
            // The saved top row has only its visible part left to scroll past. Example: 30 px
            // rows, savedOffset 10 and a 45 px drag: 20 moves to the next row, and 25 of that row
            // stays as the offset if partialRows is set.
            if(partialRows && row == savedTopRow) 
                rh -= savedOffset;
            if(amt >= rh) {
                newTopRow = row + 1;
                newTopRowOffset = 0;
                amt -= rh;
            } else {
                newTopRow = row;
                if(partialRows) {
                    newTopRowOffset = amt;
                    if(row == savedTopRow)
                        newTopRowOffset += savedOffset;
                } else {
                    newTopRowOffset = 0;
                }
                break;
            }
        }
        // Clamp to the same end position that computeMaxTopRow found, so a long drag stops with the
        // last row at the bottom edge.
        if(maxTopRow < newTopRow || 
            (maxTopRow == newTopRow && newTopRowOffset > maxTopOffset)) {
            newTopRow = maxTopRow;
            newTopRowOffset = maxTopOffset;
        }
    } else {
        amt = -amt;
        for(int row = savedTopRow; row >= 0; row--) {
            // Going back, the saved top row yields only its hidden part, and earlier rows their
            // full heights. Example: savedOffset 10, 30 px rows and a 25 px drag: 10 clears the
            // offset, and 15 stops in the previous row at offset 30 - 15 = 15.
            int rh = ((row == savedTopRow) ? savedOffset : getRowHeight(row));
            if(amt >= rh) {
                newTopRow = row;
                newTopRowOffset = 0;
                amt -= rh;
            } else {
                // With exactly nothing left over, the row reached in the last full step stands.
                if(amt > 0) {
                    newTopRow = row;
                    if(partialRows) {
                        newTopRowOffset = rh - amt;
                    } else {
                        newTopRowOffset = 0;
                    }
                }
                break;
            }
        }
        if(newTopRow < 0) {
            newTopRow = 0;
            newTopRowOffset = 0;
        }
    }
    if(newTopRowOffset < 0)
        newTopRowOffset = 0;
    if(newTopRow != topRow) {
        // move selected cursor, too
        setSelected(this.selected + (newTopRow - topRow));
        scrollTo(newTopRow, newTopRowOffset);
        changed = true;
    }
    // The offset is written directly, so a drag within the same top row also takes effect.
    this.topRowOffset = newTopRowOffset;
    if(oldOffset != newTopRowOffset) {
        changed = true;
    }

    if(changed)
        Draw.repaint();
    // Touch moves are always consumed, even when nothing changed.
    return true;
}


}
