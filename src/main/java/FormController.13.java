import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class FormController extends Canvas {

    public Vector items = null;

    public static int REPEAT_DELAY = 1000;
    public static int CELL_H = parseIntOr("18", 18);
    public static int selectedId = Integer.MIN_VALUE;
    public static int cursorRow = 2;
    public static int circleHeld;
    public static int circleCounter;
    public static int repeatKey;
    public static int repeatCount;
    public static int ROW_H = 0;
    public static String password1;
    public static short[] headerOffsets;
    public static int orderCount;
    public static byte[][] orderRows;
    public static short[] orderOffsets;
    public static byte[] layoutSubIndex;
    public static double[] scaleX;
    public static double[] reusableDoubleArr4;
    public static double[] reusableDoubleArr1;
    public static double[] reusableDoubleArr5;
    public static double[] gridSpacing;
    public static double[] starCount;
    public static byte[] statusProfit;
    public static int[] reusableIntArr2;
    public static int[] layoutType;
    public static int screenRowCount;
    public static String beginDate;
    public static String endDate;
    public static int formIndex;
    public static byte[][] screenData;
    public static short[] layoutOffsets;
    public static byte[] layoutSizes;
    public static int upperQuote;
    public static int lowerQuote;
    public static String positionsBeginDate;
    public static String positionsEndDate;
    public static byte[][] layoutData;
    public static short[] delayLo;
    public static boolean awaitingPositions;
    public static int accountRowCount;
    public static byte[][] accountItems;
    public static short[] accountOffsets;
    public static double[] accountAmounts;
    public static double[] releaseDate_array;
    public static byte[] accountCount_array;
    public static byte[] awaitingResponse_array;
    public static byte[] closePrice_array;
    public static String[][] rowTexts;
    public static String[][] colTextRingCursors;
    public static String[][] rowWideTexts;
    public static String[][] rowDetails;
    public static String[][] colOffsetsAux;
    public static String[][] rowNotes;
    public static String[][] clearDate_array;
    public static String[][] popupIconScale;
    public static String[][] layoutIndex;
    public static String[][] selectedCategories;
    public static double padSizeX;
    public static double padSizeY;
    public static byte[][] summaryRows;
    public static short[] summaryOffsets;
    public static String bankDetails;
    public static int clearIndex;
    public static boolean dataReady;
    public static boolean awaitingOrders;
    public static boolean awaitingAccounts;
    public static boolean[] eventFlags;
    public static double rangeFrom;
    public static byte closeReason;
    public static boolean closeAlertMarked;
    public static int transferDayOffset;
    public static int transferDay;
    public static int currentFormIndex;
    public static double rangeTo;

    // ── Received data application ─────────────────────────────────────

    /** Handles update notifications and re-requests the tables they affect */
    public static void applyUpdates(byte[] reply) {
        int ofs = 20;
        int recs = Protocol.readInt(reply, ofs);
        ofs += 4;
        boolean ordersChanged = false;
        boolean accountsChanged = false;
        boolean positionsChanged = false;
        boolean clearRequested = false;
        boolean transferChanged = false;
        boolean ordersFlagged = false;
        boolean historyNeeded = false;
        boolean ordersPending = false;
        boolean accountsPending = false;
        for (int i = 0; i < recs; i++) {
            switch (Protocol.readInt(reply, ofs + 8)) {
                case 2:
                    accountsChanged = true;
                    if (dataReady) {
                        accountsPending = true;
                        break;
                    }
                    awaitingAccounts = false;
                    break;
                case 3:
                    ordersChanged = true;
                    ordersFlagged = eventFlags[0];
                    if (dataReady) {
                        ordersPending = true;
                        break;
                    }
                    awaitingOrders = false;
                    break;
                case 4:
                    positionsChanged = true;
                    ordersChanged = true;
                    historyNeeded = eventFlags[2] || eventFlags[4] || eventFlags[6];
                    break;
                case 5:
                    clearRequested = true;
                    break;
                case 21:
                    transferChanged = Protocol.readInt(reply, ofs + 20) == currentFormIndex;
                    break;
                default:
                    break;
            }
            ofs += 24;
        }
        boolean anyChanged = ordersChanged || positionsChanged || accountsChanged;
        if (transferChanged && transferDayOffset >= 0) {
            sendTransferRequest(transferDay);
        }
        if (clearRequested && clearIndex >= 0) {
            sendClearRequest();
        }
        if (ordersChanged && orderCount >= 0 || ordersFlagged || ordersPending) {
            sendOrdersRequest();
        }
        if (positionsChanged && upperQuote >= 0) {
            sendPositionsRequest(false);
        }
        if (historyNeeded) {
            sendOrderHistory(true);
        }
        if (accountsChanged && accountRowCount >= 0 || accountsPending) {
            sendCurrentOrders();
        }
        if (anyChanged && screenRowCount >= 0) {
            sendCredentials();
        }
    }

    // ── Sending requests ──────────────────────────────────────────────

    public static void sendCredentials() {
        int reqId = Protocol.beginRequest(5177352, 30 + beginDate.length() + endDate.length());
        Protocol.writeInt(3, reqId);
        Protocol.writeString("0", reqId);
        Protocol.writeString(beginDate + "", reqId);
        Protocol.writeString(endDate + "", reqId);
        Protocol.send(reqId);
    }

    public static void loadConfig(byte[] payload) {
        parseRecords(payload, (byte) 15, 23,
                "");
        ScreenHost.update();
    }

    public static void applyFormStyle(FormController lc, String prefs) {
        String[] parts = splitString(prefs, ',');
        for (int i = 0; i < parts.length; i += 2) {
            setItemText(lc, parts[i],
                    decodeString(screenData[formIndex], layoutOffsets[formIndex * 23 + parseIntOr(parts[i + 1], 0)]));
        }
        CanvasItem emitter = lc.findWidgetByName("");
        if (emitter != null) {
            emitter.fontSize = emitter.selectedFontSize = 3 + ((layoutSizes[formIndex] & 1) == 0 ? -16777088 : 65408);
        }
    }

    public static String formatTemplate(String template, String decimalSeparator, boolean gap) {
        return replaceFirst(replaceFirst("", "%1", template), "%2",
                gap ? "" : decimalSeparator);
    }

    public static void resetLayout() {
        lowerQuote = -1;
        upperQuote = -1;
        delayLo = null;
    }

    /** With a range, requests positions between the two numeric bounds instead of the stored dates */
    public static void sendPositionsRequest(boolean useRange) {
        if (useRange && (rangeTo == 0.0 || rangeFrom == 0.0)) {
            return;
        }
        String from;
        String to;
        int reqId;
        if (useRange) {
            from = formatNumber(rangeFrom, 0);
            to = formatNumber(rangeTo, 0);
            reqId = Protocol.beginRequest(4784136, 1014, 30 + from.length() + to.length());
        } else {
            from = positionsBeginDate;
            to = positionsEndDate;
            reqId = Protocol.beginRequest(4784136, 30 + from.length() + to.length());
        }
        Protocol.writeInt(3, reqId);
        Protocol.writeString("0", reqId);
        Protocol.writeString(from + "", reqId);
        Protocol.writeString(to + "", reqId);
        Protocol.send(reqId);
    }

    public static void applyPositions(byte[] reply, boolean closed) {
        String fieldInfo = "";
        if (!closed) {
            awaitingPositions = false;
            parseRecords(reply, (byte) 17, 15, fieldInfo);
        } else {
            parseRecords(reply, (byte) 69, 15, fieldInfo);
            if (closeReason > 0) {
                int icon = -1;
                String title;
                String text;
                if (closeAlertMarked) {
                    title = "";
                    text = "";
                    icon = 18;
                } else {
                    title = "";
                    text = "";
                }
                closeAlertMarked = false;
                showAlert("",
                        closeReason == 1
                        ? "\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u0438 \u0441\u0442\u043e\u043f\u043e\u043c"
                        : closeReason == 2
                        ? "\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u0438 \u043b\u0438\u043c\u0438\u0442\u043e\u043c"
                        : "\u0417\u0430\u043a\u0440\u044b\u0442\u0438\u0435 \u043f\u043e\u0437\u0438\u0446\u0438\u0438 \u0417\u0430\u044f\u0432\u043a\u043e\u0439 \u043f\u043e \u0437\u0430\u0434\u0430\u043d\u043d\u043e\u0439 \u0446\u0435\u043d\u0435",
                        title, text, (byte) icon);
                closeReason = 0;
            }
        }
        ScreenHost.update();
    }

    public static void applyPositionStyle(FormController lc, String prefs) {
        String[] parts = splitString(prefs, ',');
        for (int i = 0; i < parts.length; i += 2) {
            setItemText(lc, parts[i],
                    decodeString(layoutData[lowerQuote], delayLo[lowerQuote * 15 + parseIntOr(parts[i + 1], 0)]));
        }
        CanvasItem emitter = lc.findWidgetByName("");
        if (emitter != null) {
            emitter.fontSize = emitter.selectedFontSize =
                    3 + (layoutData[lowerQuote][delayLo[lowerQuote * 15 + 3]] == Encoding.toByte('-') ? -16777088 : 65408);
        }
        int color = 3 + (layoutData[lowerQuote][delayLo[lowerQuote * 15 + 8]] == Encoding.toByte('-') ? -16777088 : 8388736);
        CanvasItem emitter2 = lc.findWidgetByName("");
        if (emitter2 != null) {
            emitter2.selectedFontSize = color;
            emitter2.fontSize = color;
        }
        CanvasItem emitter3 = lc.findWidgetByName("");
        if (emitter3 != null) {
            emitter3.selectedFontSize = color;
            emitter3.fontSize = color;
        }
        TextItem textItem = (TextItem) lc.findWidgetByName("");
        if (emitter3 != null) {
            textItem.setText(translateStatus(decodeString(layoutData[lowerQuote], delayLo[lowerQuote * 15 + 13])));
        }
    }

    /**
     * Parses a record table. Each char of fieldInfo describes one field: bits 8-11 give its kind,
     * bits 12-15 its flags (bit 14 adds it to a total row), the low byte its target column.
     */
    public static void parseRecords(byte[] reply, byte recType, int numFields, String fieldInfo) {
        byte[][] data = (byte[][]) null;
        short[] ofsData = null;
        int ofs = 20;
        int recs = Protocol.readInt(reply, ofs);
        ofs += 8;
        if (recs < 0 || recs > reply.length - ofs) {
            throw new IllegalArgumentException("record count " + recs);
        }
        byte[] maxLen = new byte[numFields];
        for (int i = 0; i < numFields; i++) {
            maxLen[i] = 0;
        }
        switch (recType) {
            case 12:
                statusProfit = new byte[recs];
                layoutSubIndex = new byte[recs];
                reusableDoubleArr4 = new double[recs];
                scaleX = new double[recs];
                gridSpacing = new double[recs];
                starCount = new double[recs];
                reusableDoubleArr1 = new double[recs];
                reusableDoubleArr5 = new double[recs];
                reusableIntArr2 = new int[recs];
                layoutType = new int[recs];
                maxLen[5] = 8;
                maxLen[12] = 10;
                maxLen[9] = 12;
                maxLen[8] = 12;
                break;
            case 15:
                layoutSizes = new byte[recs];
                break;
            case 19:
                accountCount_array = new byte[recs];
                awaitingResponse_array = new byte[recs];
                releaseDate_array = new double[recs];
                accountAmounts = new double[recs];
                maxLen[4] = 10;
                break;
            case 22:
                closePrice_array = new byte[recs];
                if (rowTexts != null && rowTexts.length == 2 && rowTexts[0].length >= recs) {
                    clearFieldLists();
                } else {
                    rowTexts = new String[2][];
                    colTextRingCursors = new String[2][];
                    rowWideTexts = new String[2][];
                    rowDetails = new String[2][];
                    colOffsetsAux = new String[2][];
                    rowNotes = new String[2][];
                    clearDate_array = new String[2][];
                    popupIconScale = new String[2][];
                    layoutIndex = new String[2][];
                    selectedCategories = new String[2][];
                    rowTexts[0] = new String[recs];
                    rowTexts[1] = new String[recs];
                    colTextRingCursors[0] = new String[recs];
                    colTextRingCursors[1] = new String[recs];
                    rowWideTexts[0] = new String[recs];
                    rowWideTexts[1] = new String[recs];
                    rowDetails[0] = new String[recs];
                    rowDetails[1] = new String[recs];
                    colOffsetsAux[0] = new String[recs];
                    colOffsetsAux[1] = new String[recs];
                    rowNotes[0] = new String[recs];
                    rowNotes[1] = new String[recs];
                    clearDate_array[0] = new String[recs];
                    clearDate_array[1] = new String[recs];
                    popupIconScale[0] = new String[recs];
                    popupIconScale[1] = new String[recs];
                    layoutIndex[0] = new String[recs];
                    layoutIndex[1] = new String[recs];
                    selectedCategories[0] = new String[recs];
                    selectedCategories[1] = new String[recs];
                }
                padSizeY = 0.0;
                padSizeX = 0.0;
                break;
            default:
                break;
        }
        if (recs > 0) {
            int lenInfo = fieldInfo.length();
            String[] strings = new String[numFields];
            byte maxTextCount = 0;
            byte maxDblMultK = 0;
            byte maxDblFields = 0;
            byte maxIntMultK = 0;
            byte maxIntFields = 0;
            boolean hasTotal = false;
            for (int i = 0; i < lenInfo; i++) {
                char fi = fieldInfo.charAt(i);
                byte kind = (byte) (fi >> 8 & 0xf);
                if ((fi >> 14 & 1) != 0) {
                    hasTotal = true;
                }
                if (kind != 3 && kind != 4) {
                    if (kind == 5) {
                        maxTextCount++;
                    } else {
                        maxIntFields++;
                        if (hasTotal) {
                            maxIntMultK++;
                        }
                    }
                } else {
                    maxDblFields++;
                    if (hasTotal) {
                        maxDblMultK++;
                    }
                }
            }
            boolean hasTotalRow = hasTotal && recs > 1;
            int redRecs = recs;
            if (hasTotalRow) {
                redRecs++;
            }
            int[] intTotals = new int[maxIntMultK];
            for (int i = 0; i < maxIntMultK; i++) {
                intTotals[i] = 0;
            }
            double[] dblTotals = new double[maxDblMultK];
            for (int i = 0; i < maxDblMultK; i++) {
                dblTotals[i] = 0.0;
            }
            double[] dblFields = new double[maxDblFields];
            int[] intFields = new int[maxIntFields];
            String[] textValues = new String[maxTextCount];
            ofsData = new short[numFields * redRecs];
            data = new byte[redRecs][];
            int redPer = 0;
            ofsData[0] = 0;
            for (int row = 0; row < redRecs; row++) {
                for (int i = 0; i < numFields; i++) {
                    strings[i] = null;
                }
                byte intTotalIdx = 0;
                byte dblTotalIdx = 0;
                byte textIdx = 0;
                byte dblIdx = 0;
                byte intIdx = 0;
                if (row == redRecs - 1 && hasTotalRow) {
                    strings[0] = "";
                }
                for (int i = 0; i < lenInfo; i++) {
                    char fi = fieldInfo.charAt(i);
                    byte kind = (byte) (fi >> 8 & 0xf);
                    byte flags = (byte) (fi >> 12 & 0xf);
                    boolean addToTotal = (flags >> 2 & 1) != 0;
                    byte mode = (byte) (flags & 3);
                    byte target = (byte) (fi & 0xff);
                    boolean visible = target >= 0;
                    if (row == redRecs - 1 && hasTotalRow) {
                        if (addToTotal && visible) {
                            if (kind == 2) {
                                strings[target] = Integer.toString(intTotals[intTotalIdx++]);
                            } else if (kind == 3) {
                                strings[target] = formatWhole(dblTotals[dblTotalIdx++]);
                            }
                        }
                    } else if (kind == 2) {
                        intFields[intIdx] = Protocol.readInt(reply, ofs);
                        ofs += 4;
                        if (visible && (mode != 2 || intFields[intIdx] >= 0) && (mode != 1 || intFields[intIdx] > 0)) {
                            if (mode == 3) {
                                intFields[intIdx] = -intFields[intIdx];
                            }
                            if (addToTotal) {
                                intTotals[intTotalIdx++] += intFields[intIdx];
                            }
                            strings[target] = Integer.toString(intFields[intIdx]);
                        }
                        intIdx++;
                    } else if (kind == 3) {
                        dblFields[dblIdx] = Protocol.readDouble(reply, ofs);
                        ofs += 8;
                        if (visible && (mode != 2 || !(dblFields[dblIdx] < 0.0)) && (mode != 1 || !(dblFields[dblIdx] <= 0.0))) {
                            if (mode == 3) {
                                dblFields[dblIdx] = -dblFields[dblIdx];
                            }
                            if (addToTotal) {
                                dblTotals[dblTotalIdx++] += dblFields[dblIdx];
                            }
                            strings[target] = formatWhole(dblFields[dblIdx]);
                        }
                        dblIdx++;
                    } else if (kind == 4) {
                        dblFields[dblIdx] = Protocol.readDouble(reply, ofs);
                        ofs += 8;
                        if (visible && dblFields[dblIdx] > 2.0) {
                            strings[target] = formatDateValue(dblFields[dblIdx]);
                            if (mode != 0) {
                                strings[target + (mode == 2 ? -1 : 1)] = formatTime(dblFields[dblIdx], mode != 3);
                            }
                        }
                        dblIdx++;
                    } else if (kind == 5) {
                        textValues[textIdx] = Protocol.readString(reply, ofs);
                        ofs += textValues[textIdx].length() + 1;
                        if (visible) {
                            if (mode == 1) {
                                strings[target] = textValues[textIdx].toUpperCase();
                            } else {
                                strings[target] = textValues[textIdx];
                            }
                        }
                        textIdx++;
                    } else if (kind == 1) {
                        ofs += 2;
                    } else if (kind == 0) {
                        ofs++;
                    }
                }
                fillRowFields(recType, strings, intFields, dblFields, textValues, intTotals, dblTotals,
                        row == redRecs - 1 && hasTotalRow ? -1 : row);
                short count = 0;
                for (int i = 0; i < numFields; i++) {
                    if (strings[i] != null) {
                        int len = strings[i].length();
                        if (maxLen[i] > 0 && len < maxLen[i]) {
                            len = maxLen[i];
                        }
                        count += len + 1;
                    }
                }
                data[row] = new byte[count + 1];
                data[row][0] = -1;
                short len2 = 1;
                short[] padding = new short[2];
                for (int i = 0; i < numFields; i++) {
                    if (strings[i] != null) {
                        padding[0] = len2;
                        ofsData[redPer++] = len2;
                        writeFixed(data[row], padding, 0, strings[i], maxLen[i], true);
                        len2 = padding[1];
                    } else {
                        ofsData[redPer++] = 0;
                    }
                }
            }
        }
        switch (recType) {
            case 12:
                orderRows = data;
                orderOffsets = ofsData;
                orderCount = recs;
                break;
            case 15:
                screenData = data;
                layoutOffsets = ofsData;
                screenRowCount = recs;
                break;
            case 17:
                layoutData = data;
                delayLo = ofsData;
                upperQuote = recs;
                break;
            case 19:
                accountItems = data;
                accountOffsets = ofsData;
                accountRowCount = recs;
                break;
            case 23:
                summaryRows[1] = data[0];
                for (int i = 0; i < numFields; i++) {
                    summaryOffsets[i + numFields] = ofsData[i];
                }
                break;
            case 25:
                bankDetails = "\u0411\u0430\u043d\u043a \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044f:"
                        + decodeString(data[0], ofsData[0]) + ""
                        + "\u0411\u0418\u041a \u0431\u0430\u043d\u043a\u0430:" + decodeString(data[0], ofsData[1])
                        + ""
                        + "\u0420\u0430\u0441\u0447\u0435\u0442\u043d\u044b\u0439 \u0441\u0447\u0435\u0442 \u0431\u0430\u043d\u043a\u0430:"
                        + decodeString(data[0], ofsData[2]) + ""
                        + "\u041a\u043e\u0440 \u0441\u0447\u0435\u0442 \u0431\u0430\u043d\u043a\u0430:"
                        + decodeString(data[0], ofsData[3]) + ""
                        + "\u0418\u041d\u041d \u0431\u0430\u043d\u043a\u0430:" + decodeString(data[0], ofsData[4])
                        + "" + decodeString(data[0], ofsData[5]);
                break;
            default:
                break;
        }
        refresh(10, false);
    }
}
