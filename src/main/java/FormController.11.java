import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class FormController extends Canvas {

    public static int defaultTimeout = 1000;
    public static int lineHeight = parseIntOr("18", 18);
    public static int backgroundColor = 9618687;

    public static Image backBuffer = Image.createImage(432, 240);

    public static int[] pixelBuffer = null;
    public byte screenId = -1;
    public int offsetX;

    public static boolean isLoading;

    public static byte activeIndex;
    public static byte indicatorCount;
    public static String[] menuLabels;

    public static FormController activeInstance;

    public static int endIndex;
    public static int[] ids;
    public static String[] instrumentSymbols;
    public static double[] doubleArrayA;
    public static double[] doubleArrayB;
    public static int[] barCounts;
    public static byte[] byteArrayA;
    public static boolean[] enabledFlags;
    public static int activeCount;
    public static int[] volumes;
    public static short[] spreads;
    public static String[] instrumentNames;
    public static String[] fieldValues;
    public static String[] itemCategories;
    public static byte[] activeIndexes;
    public static byte[] activeFlags;
    public static byte[] byteArrayD;
    public static boolean[] boolArrayB;

    public static boolean[] selectedFlags;
    public static int currentIndex;
    public static String dateStart;
    public static String expiryTime;
    public static double price;
    public static double currentPrice2;
    public static double entryValue;
    public static double exitValue;
    public static boolean flagA;
    public static boolean flagB;
    public static int buttonHeight;
    public static String message;
    public static double actPrice;
    public static double actPriceSl;
    public static double limitValue;
    public static double limitPrice;
    public static boolean flagD;
    public static int counterB;
    public static boolean flagE;
    public static boolean flagF;
    public static boolean expiryEnabled;
    public static double filledAmount;
    public static boolean activeSl;
    public static boolean actOrderEnabled;
    public static int counterC;
    public static byte[] flags;
    public static int currentCount;
    public static byte[][] byteMatrixA;
    public static short[] fieldOffsets;
    public static byte[] rowFlags;
    public static double[] accumulatedProfit;
    public static double[] doubleArrayD;
    public static double[] doubleArrayE;
    public static double[] doubleArrayF;
    public static int[] intArrayD;
    public static int formIndex;
    public static int indexG;
    public static boolean dataReady;
    public static final Object lock;
    public static double currentValue;
    public static boolean[] boolArrayD;

    /**
     * Maps a server id to its array position, or -1 when absent. The byte result limits usable
     * positions to 127.
     */
    public static byte findInstrumentIndex(int idx) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == idx) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Sets 1 when the new value is above the previous one and 2 when it is below. It leaves 0 when
     * they are equal or the previous value was zero.
     */
    private static void setTrendFlag(int currVal, int idx) {
        if (currVal > 0) {
            if (volumes[idx] > currVal) {
                activeFlags[idx] = 1;
            } else if (volumes[idx] < currVal) {
                activeFlags[idx] = 2;
            }
        }
    }

    /**
     * Same rule as setTrendFlag, applied to value plus spread.
     */
    private static void setRangeFlag(int currVal, int idx) {
        if (currVal > 0) {
            int pr = volumes[idx] + spreads[idx];
            if (pr > currVal) {
                byteArrayD[idx] = 1;
            } else if (pr < currVal) {
                byteArrayD[idx] = 2;
            }
        }
    }

    /**
     * Turns an integer count of mult-sized units into decimal text with as many decimals as mult
     * implies. With numVal 12345 and mult 0.001 the loop runs three times, giving "12.345". With
     * 345 it gives ".345", then "0.345". Zero yields an empty string, and a mult of 0.9 or more
     * leaves a trailing point, as in "123.".
     */
    public static String formatFixedPoint(int numVal, double mult) {
        if (numVal == 0) {
            return "";
        }
        String tmpStr = "" + numVal;
        int power = 0;
        // count the decimal places implied by the multiplier
        while ((int) (mult + 0.1) <= 0) {
            mult *= 10.0;
            power++;
        }
        int delimPos = tmpStr.length() - power;
        String tmp = tmpStr.substring(0, delimPos) + "." + tmpStr.substring(delimPos);
        if (delimPos == 0) {
            tmp = "0" + tmp;
        }
        return tmp;
    }

    /**
     * Counts sit at bytes 20 and 21. Then come 12-byte records (id byte, double at +1, unsigned
     * short value at +9, signed byte spread at +11) and 15-byte records (id byte, double at +1,
     * int value at +9, short spread at +13). Does nothing until the instrument tables exist.
     */
    public static void applyServerUpdate(byte[] data) {
        boolean needRender = false;
        if (volumes == null) {
            return;
        }
        int startPos = 20;
        byte instrumentsCnt = data[startPos];
        byte restrictedCnt = data[startPos + 1];
        // Flags are cleared first, so afterwards only instruments quoted in this packet show a
        // direction.
        for (int i = 0; i < activeFlags.length; i++) {
            activeFlags[i] = 0;
            byteArrayD[i] = 0;
        }
        boolean hasCurrentInstrument = false;
        // first block: 12 bytes per instrument
        for (int i = 0; i < instrumentsCnt; i++) {
            byte idx = data[startPos + 2 + i * 12];
            // The raw id is compared before it becomes an array position, because currentIndex
            // holds the id.
            if (idx == currentIndex) {
                hasCurrentInstrument = true;
            }
            idx = findInstrumentIndex(idx);
            if (idx >= 0) {
                // Unsubscribed instruments are skipped, but their record still occupies its slot
                // in the offset arithmetic.
                if (selectedFlags[idx] || boolArrayD[idx]) {
                    doubleArrayB[idx] = Protocol.readDouble(data, startPos + 2 + 1 + i * 12);
                    instrumentNames[idx] = formatTimestamp(doubleArrayB[idx], true);
                    // Old values are captured so the flags can compare old with new after the
                    // overwrite.
                    int prevVol = volumes[idx];
                    int prevSpread = volumes[idx] + spreads[idx];
                    volumes[idx] = Protocol.readUnsignedShort(data, startPos + 2 + 9 + i * 12);
                    spreads[idx] = (short) data[startPos + 2 + 11 + i * 12];
                    fieldValues[idx] = formatFixedPoint(volumes[idx], doubleArrayA[idx]);
                    int pr = volumes[idx] + spreads[idx];
                    itemCategories[idx] = formatFixedPoint(pr, doubleArrayA[idx]);
                    setTrendFlag(prevVol, idx);
                    setRangeFlag(prevSpread, idx);
                }
            }
        }
        // second block: 15 bytes per instrument
        startPos += instrumentsCnt * 12;
        for (int i = 0; i < restrictedCnt; i++) {
            byte idx = data[startPos + 2 + i * 15];
            if (idx == currentIndex) {
                hasCurrentInstrument = true;
            }
            idx = findInstrumentIndex(idx);
            if (idx >= 0) {
                if (selectedFlags[idx] || boolArrayD[idx]) {
                    doubleArrayB[idx] = Protocol.readDouble(data, startPos + 2 + 1 + i * 15);
                    instrumentNames[idx] = formatTimestamp(doubleArrayB[idx], true);
                    int prevVol = volumes[idx];
                    int prevSpread = volumes[idx] + spreads[idx];
                    volumes[idx] = Protocol.readInt(data, startPos + 2 + 9 + i * 15);
                    spreads[idx] = Protocol.readShort(data, startPos + 2 + 13 + i * 15);
                    fieldValues[idx] = formatFixedPoint(volumes[idx], doubleArrayA[idx]);
                    int pr = volumes[idx] + spreads[idx];
                    itemCategories[idx] = formatFixedPoint(pr, doubleArrayA[idx]);
                    setTrendFlag(prevVol, idx);
                    setRangeFlag(prevSpread, idx);
                }
            }
        }
        rebuildActiveList();
        byte idx = -1;
        if (flagA || flagB) {
            if (hasCurrentInstrument) {
                idx = findInstrumentIndex(currentIndex);
                if (idx >= 0) {
                    entryValue = volumes[idx] * doubleArrayA[idx];
                    exitValue = (volumes[idx] + spreads[idx]) * doubleArrayA[idx];
                    needRender = true;
                }
            }
        }
        // The price field is filled only once, while currentValue is still zero or negative.
        if (currentValue <= 0.0 && hasCurrentInstrument) {
            idx = findInstrumentIndex(currentIndex);
            FormController form = null;
            if (idx >= 0) {
                currentValue = volumes[idx] * doubleArrayA[idx];
                form = ScreenManager.findForm(70);
                setText(form, "e_pr", formatPositive(currentValue, idx));
            }
            if (form != null) {
                needRender = true;
            }
        }
        checkPriceAlerts();
        if (currentCount > 0) {
            setDialogText(6, buildOrderText(0.0), false);
            drawPositionRows(false);
            needRender = true;
        }
        if (indexG > 0) {
            recalcOrders(false);
            needRender = true;
        }
        if (dataReady) {
            if (!needRender) {
                // refresh is asked only when nothing else has already requested a redraw.
                if (Refresher.refresh()) {
                    needRender = true;
                }
            } else {
                needRender = true;
            }
        }
        if (ScreenManager.isShown(6)) {
            needRender = true;
        }
        if (needRender) {
            ScreenManager.redraw();
        }
    }

    /**
     * Each row owns 16 offset slots: 5 for price, 8 for the calcProfit result, 9 for profit and 12
     * for the "T" field. With more than one row, row currentCount holds the total.
     */
    public static void drawPositionRows(boolean forceUpdate) {
        short[] offset;
        double stopLoss = 0.0, takeProfit = 0.0;
        double totalAccProfit = 0.0;
        offset = new short[2];
        for (int i = 0; i < currentCount; i++) {
            byte instrIdx = rowFlags[i];
            // A row without a new quote is redrawn only when forceUpdate is set, yet its last
            // profit still enters the total.
            if (activeFlags[instrIdx] != 0 || forceUpdate) {
                // Bit 2 of flags marks a sell, and bit 1 enables the clamped "T" field.
                byte isSell = (byte) ((flags[i] & (byte) 4) >> 2);
                double price = 0.0;
                offset[0] = fieldOffsets[5 + 16 * i];
                // Sell rows use the value alone, buy rows value plus spread.
                if (isSell != 0) {
                    price = volumes[instrIdx] * doubleArrayA[instrIdx];
                } else {
                    price = (volumes[instrIdx] + spreads[instrIdx]) * doubleArrayA[instrIdx];
                }
                int mult = getMagnitude(instrIdx);
                writeNumberFormatted(byteMatrixA[i], offset, 0, price, 8, mult);
                offset[0] = fieldOffsets[8 + 16 * i];
                stopLoss = calcProfit(price, doubleArrayD[i], isSell, instrIdx);
                writeNumber(byteMatrixA[i], offset, 0, stopLoss, 12);
                // Profit is the price move times intArrayD times barCounts. A buy opened at
                // 1.1000, now 1.1050, with 2 and 1000, gives 0.005 * 2 * 1000 = 10.0.
                takeProfit = (isSell != 0 ? price - doubleArrayD[i] : doubleArrayD[i] - price)
                        * intArrayD[i] * barCounts[instrIdx];
                // A non-zero byteArrayA entry is the id of a second instrument. Its value plus
                // spread converts the profit, multiplying or dividing according to enabledFlags.
                if (byteArrayA[instrIdx] != 0) {
                    byte curIdx = findInstrumentIndex(byteArrayA[instrIdx]);
                    if (enabledFlags[instrIdx]) {
                        takeProfit *= (volumes[curIdx] + spreads[curIdx])
                                * doubleArrayA[curIdx];
                    } else {
                        takeProfit /= (volumes[curIdx] + spreads[curIdx])
                                * doubleArrayA[curIdx];
                    }
                }
                doubleArrayF[i] = roundToDecimals(takeProfit, 2);
                offset[0] = fieldOffsets[9 + 16 * i];
                writeNumberFormatted(byteMatrixA[i], offset, 0, doubleArrayF[i], 12, 2);
                if ((flags[i] & (byte) 2) != 0) {
                    int roundVal = 10000;
                    int control = (int) (roundToDecimals(price * roundVal, 0));
                    accumulatedProfit[i] = clampPrice(accumulatedProfit[i], instrIdx,
                            isSell != 0, (int) doubleArrayE[i], control, roundVal);
                    writeFixed(byteMatrixA[i], fieldOffsets, 12 + 16 * i,
                            "T" + formatPadded(accumulatedProfit[i], instrIdx), 10, false);
                }
            }
            totalAccProfit += doubleArrayF[i];
        }
        if (currentCount > 1) {
            offset[0] = fieldOffsets[9 + 16 * currentCount];
            writeNumberFormatted(byteMatrixA[currentCount], offset, 0,
                    totalAccProfit, 12, 2);
        }
        FormController curForm = ScreenManager.findForm(13);
        if (curForm != null) {
            fillForm(curForm, "l_i,1,l_v,3,l_s,2,l_opv,4,l_crv,5,l_prv,9,l_prpv,8,"
                    + "l_swv,7,l_slv,12,l_tpv,13,l_dtv,10,l_tmv,11," + "l_obv,15,l_pnv,0");
        }
    }

    // works in integer units of 1/roundVal
    public static double clampPrice(double accPrice, int instrumentIndex,
                              boolean isBuy, int step, int control, int roundVal) {
        // Keeps accPrice within step ticks of control. With isBuy true the level is raised to at
        // least control - step*diff; otherwise it is lowered to at most control + step*diff. A
        // zero level always takes the bound. With roundVal 10000, a 0.0001 tick (diff 1), control
        // 11050 and step 20, the buy bound is 11030, returned as 1.103. drawPositionRows passes
        // true for rows whose sell bit is set. Any exception returns accPrice unchanged.
        int result;
        try {
            int diff = (int) roundToDecimals(doubleArrayA[instrumentIndex] * roundVal, 0);
            result = (int) roundToDecimals(accPrice * roundVal, 0);
            if (isBuy) {
                int bound = control - step * diff;
                if (result < bound || result == 0) {
                    result = bound;
                }
            } else {
                int bound = control + step * diff;
                if (bound < result || result == 0) {
                    result = bound;
                }
            }
        } catch (Exception e) {
            return accPrice;
        }

        return (double) result / roundVal;
    }

    /**
     * Packs the positions of selected instruments into activeIndexes; activeCount ends as the
     * number selected.
     */
    public static void rebuildActiveList() {
        activeCount = 0;
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i]) {
                activeIndexes[activeCount] = (byte) i;
                activeCount++;
            }
        }
    }

    /**
     * An operation above zero selects only the instrument with that id. -2 clears the selection, 0
     * restores it from boolArrayB, and any other negative keeps it. Instruments flagged in
     * boolArrayD are always listed too.
     */
    public static void sendInstrumentSubscription(int operation) {
        String list = "";
        if (operation > 0) {
            for (int i = 0; i < selectedFlags.length; i++) {
                selectedFlags[i] = ids[i] == operation;
            }
        } else if (operation == -2) {
            setAllSelected(false);
        } else {
            if (ids == null) {
                return;
            }
            if (operation == 0) {
                System.arraycopy(boolArrayB, 0, selectedFlags, 0, boolArrayB.length);
            }
        }
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i] || boolArrayD[i]) {
                if (list.length() > 0) {
                    list += ",";
                }
                list += ids[i];
            }
        }
        // An empty list is never sent; the fixed value 88 goes instead.
        if (list.length() < 1) {
            list = "88";
        }
        int packet = Protocol.createPacket(7, 26 + list.length());
        Protocol.writeFixedString("SEND_RATE_INSTRUMENT", 25, packet);
        Protocol.writeString(list, packet);
        Protocol.send(packet);
    }

    public static void setSelectedInstrument(int idx, FormController f) {
        if (idx >= 0 && isPriceActive(idx)) {
            entryValue = volumes[idx] * doubleArrayA[idx];
            exitValue = (volumes[idx] + spreads[idx]) * doubleArrayA[idx];
        } else {
            exitValue = 0.0;
            entryValue = 0.0;
        }
    }

    public static void resetSessionState(boolean keepPrice) {
        // 172800000 ms is 48 hours, so the default expiry is two days ahead. Calendar.MONTH is
        // zero-based, hence the +1.
        Date date = new Date(System.currentTimeMillis() + 172800000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        dateStart = formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));
        expiryTime = formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        message = "";
        filledAmount = limitValue = limitPrice = actPriceSl = actPrice = price = 0.0;
        if (keepPrice) {
            exitValue = 0.0;
            entryValue = 0.0;
        }
        currentPrice2 = 0.0;
        expiryEnabled = flagE = flagF = flagD = false;
        counterB = buttonHeight = 0;
        activeSl = actOrderEnabled = true;
        counterC = 0;
    }

    public static void sendRequestForCode(int code) {
        int packet = Protocol.createPacket(15, 4);
        Protocol.writeInt(code, packet);
        Protocol.send(packet);
    }

    /**
     * One step is barCounts times endIndex, and the maximum is 100 steps; with 1000 and 1 that is
     * 1000 up to 100000. A chosen volume above one step is kept, otherwise it is raised to one
     * step.
     */
    public static void updateVolumeLabels(FormController form) {
        Spinner sp = (Spinner) form.getItem("lst2_dl_vol");
        byte idx = findInstrumentIndex(currentIndex);
        sp.value = barCounts[idx] * endIndex;
        sp.step = sp.value;
        sp.maxValue = 100 * sp.value;

        if (buttonHeight > sp.value) {
            sp.value = buttonHeight;
        } else {
            buttonHeight = sp.value;
        }
    }

    public static void showInstrumentInfo(FormController f) {
        setOptionIndex(f, "lst_o_instr", findSelectedIndex(findInstrumentIndex(currentIndex)));
    }

    private static void updateCurrentPrice(boolean is2, boolean isBuy) {
        if (isBuy) {
            filledAmount = currentPrice2;
        } else {
            filledAmount = is2 ? exitValue : entryValue;
        }
    }

    public static void showOrderForm(FormController f) {
        updateVolumeLabels(f);
        setText(f, "e_stp", flagF ? formatNonNegative(limitPrice) : formatNonNegativePadded(limitPrice,
                findInstrumentIndex(currentIndex)));
        setText(f, "e_limt", formatNonNegativePadded(limitValue, findInstrumentIndex(currentIndex)));
        // Screen 8 sets flagA and other forms set flagB. Either one makes applyServerUpdate
        // refresh entryValue and exitValue.
        if (f.screenId == 8) {
            setSelectedInstrument(findInstrumentIndex(currentIndex), f);
            flagA = true;
            flagB = false;
        } else {
            setText(f, "e_d_price", flagE ? formatNonNegative(currentPrice2) : formatNonNegativePadded(currentPrice2,
                    findInstrumentIndex(currentIndex)));
            flagB = true;
            flagA = false;
        }
    }

    /**
     * The server reads these fields by position, so the write order must stay as it is.
     */
    public static void sendOrder(boolean isBuyOrder, boolean isLimitOrder) {
        byte idx = findInstrumentIndex(currentIndex);
        if (idx < 0) {
            return;
        }
        int packet = Protocol.createPacket(11, isLimitOrder ? 1011 : 11, 60);
        Protocol.writeInt(currentIndex, packet);
        Protocol.writeByte((byte) (isBuyOrder ? 1 : 0), packet);
        Protocol.writeDouble(filledAmount, packet);
        // Volume goes out as whole barCounts units; 2500 with 1000 sends 2 and drops the
        // remainder.
        Protocol.writeInt(buttonHeight / barCounts[idx], packet);
        double stop = limitPrice;
        double limit = limitValue;
        // When neither stop nor limit is positive and activeSl or a limit order applies, both are
        // sent as -1. Otherwise any negative is sent as 0.
        if (!(stop > 0.0) && !(limit > 0.0) && (activeSl || isLimitOrder)) {
            stop = -1.0;
            limit = -1.0;
        } else {
            if (stop < 0.0) {
                stop = 0.0;
            }
            if (limit < 0.0) {
                limit = 0.0;
            }
        }
        Protocol.writeDouble(stop, packet);
        Protocol.writeDouble(limit, packet);
        byte byteVal = 0;
        boolean ok = activeSl;
        double steepVal = actPriceSl;
        if (!isLimitOrder) {
            byteVal = (byte) (flagD ? 3 : 0);
            ok = activeSl;
            steepVal = actPriceSl;
        } else {
            byteVal = (byte) (flagD ? 21 : 20);
            ok = actOrderEnabled;
            steepVal = actPrice;
        }
        Protocol.writeByte(byteVal, packet);
        Protocol.writeInt(0, packet);
        // Expiry is the parsed date plus the time fraction only for limit orders with expiry
        // enabled. Every other order sends the fixed value 35937.0.
        if ((isLimitOrder && expiryEnabled)) {
            Protocol.writeDouble(parseDate(dateStart) + parseTimeFraction(expiryTime), packet);
        } else {
            Protocol.writeDouble(35937.0, packet);
        }
        byte flagByte = 0;
        if (flagE && isLimitOrder) {
            flagByte = (byte) (flagByte | 1);
        }
        if (flagF) {
            flagByte = (byte) (flagByte | 2);
        }
        Protocol.writeByte(flagByte, packet);
        Protocol.writeInt(isLimitOrder ? counterB : 0, packet);
        Protocol.writeByte((byte) (ok ? 1 : 0), packet);
        // A true flag sends 0.0 in place of the level.
        Protocol.writeDouble(ok ? 0.0 : steepVal, packet);
        // tmp becomes the dialog text for immediate deals, while limit orders show a waiting text.
        // The placeholders are %1 side, %2 volume, %3 symbol with "/" replaced, %4 price, and %5
        // only in the limit template.
        String tmp = replaceFirst("Запрошено %1 %2 %3 по цене %4.", "%1",
                isBuyOrder ? "КУПИТЬ" : "ПРОДАТЬ");
        if (isLimitOrder) {
            message = replaceFirst("Заявка принята. В заявке указано %1 %2 %3 по %5 цене %4.", "%1",
                    isBuyOrder ? "КУПИТЬ" : "ПРОДАТЬ");
            if (flagE) {
                message = replaceFirst(message, "%4", "" + formatWhole(filledAmount)
                        + " пунктов");
                message = replaceFirst(message, "%5", "трейлинг");
            } else {
                message = replaceFirst(message, "%4", "" + formatWhole(filledAmount));
                message = replaceFirst(message, "%5", "");
            }
        } else {
            message = replaceFirst("Сделка заключена. Вы %1 %2 %3 по цене %4.", "%1",
                    isBuyOrder ? "купили" : "продали");
            tmp = replaceFirst(tmp, "%4", "" + formatWhole(filledAmount));
        }
        message = replaceFirst(message, "%2", "" + buttonHeight);
        message = replaceFirst(message, "%3", replaceFirst(instrumentSymbols[idx].toUpperCase(), "/", " за "));
        tmp = replaceFirst(replaceFirst(replaceFirst(tmp, "%2", "" + buttonHeight), "%3",
                replaceFirst(instrumentSymbols[idx].toUpperCase(), "/", " за ")),
                "%3", replaceFirst(instrumentSymbols[idx].toUpperCase(), "/", " за "));
        Protocol.send(packet);
        createDialog("Пожалуйста ждите", isLimitOrder ? "Ждите ответа сервера" : tmp, "Закрыть",
                "", (byte) (-1));
    }

}
