import javax.microedition.lcdui.Canvas;

public final class TerminalCanvas extends Canvas {
    public static int textSize = parseIntOr("18", 18);
    public static int defaultDigits = 2;
    public static int viewTop;
    public static int viewBottom;
    public static double totalValue;
    public static String[] instrumentNames;
    public static double[] pointSizes;
    public static int[] lotSizes;
    public static boolean[] enabledFlags;
    public static boolean[] visibleFlags;
    public static byte[] positionInstruments;
    public static double[] positionTrailing;
    public static double[] positionPrices;
    public static double[] positionStops;
    public static double[] positionProfits;
    public static double[] positionLimits;
    public static double[] positionMargins;
    public static byte[] positionFlags;
    public static int[] positionLots;
    public static int[] positionIds;
    public static boolean hasMorePositions;
    public static int positionCount;
    public static byte[] orderBuyFlags;
    public static boolean hasMoreHistory;
    public static int recordCount;
    public static int selectedRecord;
    public static byte[][] recordData;
    public static short[] columnIndexes;
    public static String scriptText;
    public static double[] recordAltPrices;
    public static double[] recordPrices;
    public static byte[] balanceKinds;
    public static byte[] balanceFlags;
    public static int bookRowCount;
    public static byte[] accountFlags;
    public static String[][] accountNames;
    public static String[][] accountBanks;
    public static String[][] accountNumbers;
    public static String[][] accountCards;
    public static String[][] accountCodes;
    public static String[][] accountTaxes;
    public static String[][] accountStates;
    public static String[][] accountDates;
    public static String[][] accountAmounts;
    public static String[][] accountNotes;
    public static double buyTotal;
    public static double sellTotal;
    public static boolean marginWarning;
    public static String messageText;
    public static boolean dataReady;
    public static boolean recordsLoaded;
    public static boolean[] alertOptions;
    public static int lastPositionId;
    public static boolean alertsActive;
    public static boolean positionAlertRaised;
    public static boolean positionAlertRepeat;
    public static double lastHistoryTime;
    public static byte closeReason;
    public static boolean closeAlertRepeat;

    // Fills the display cells of one received record; the record type selects the layout.
    public static void fillRow(byte recordType, String[] cells, int[] ints, double[] doubles, String[] texts, int[] totals, double[] totalDoubles, int row) {
        switch (recordType) {
            case 12:
                {
                    // a negative row is the summary line
                    if (row < 0) {
                        cells[3] = Integer.toString(totals[0]);
                        break;
                    }
                    positionFlags[row] = (byte) (ints[1] == 4 ? 1 : 0);
                    if (doubles[8] == 2.0) {
                        positionFlags[row] |= 2;
                    }
                    positionPrices[row] = doubles[3];
                    positionTrailing[row] = doubles[10];
                    positionLimits[row] = doubles[9];
                    positionMargins[row] = doubles[11];
                    positionStops[row] = doubles[7];
                    positionProfits[row] = doubles[2];
                    hasMorePositions = doubles[5] != 0.0;
                    texts[1] = texts[1].trim().toUpperCase();
                    if (texts[1].compareTo("") == 0) {
                        cells[15] = "";
                    } else if (texts[1].compareTo("ASKING") == 0) {
                        cells[15] = "";
                    } else {
                        cells[15] = texts[1];
                    }
                    if (ints[2] != 0) {
                        positionFlags[row] |= 4;
                    }
                    positionInstruments[row] = findInstrumentIndex((byte) ints[3]);
                    cells[5] = formatPadded(doubles[0], positionInstruments[row]);
                    cells[4] = formatPadded(doubles[3], positionInstruments[row]);
                    cells[13] = formatPadded(doubles[6], positionInstruments[row]);
                    cells[9] = formatFixed(doubles[2], 2);
                    cells[7] = formatFixed(doubles[4], 2);
                    positionLots[row] = ints[4];
                    positionIds[row] = ints[0];
                    // a new position id raises the position alert
                    if (positionIds[row] > lastPositionId) {
                        lastPositionId = positionIds[row];
                        if (alertsActive && alertOptions[0] && texts[1].toUpperCase().compareTo("") == 0) {
                            Controller.alert();
                            positionAlertRaised = true;
                            positionAlertRepeat = alertOptions[1];
                        }
                    }
                    cells[8] = formatNumber(calcProfit(doubles[0], positionPrices[row], ints[2], positionInstruments[row]));
                    cells[1] = instrumentNames[positionInstruments[row]];
                    cells[2] = ints[2] == 0 ? "" : "";
                    int volume = ints[4] * lotSizes[positionInstruments[row]];
                    cells[3] = Integer.toString(volume);
                    totals[0] += volume;
                    if ((positionFlags[row] & 2) != 0) {
                        cells[12] = new StringBuffer().append("").append(formatPadded(positionTrailing[row], positionInstruments[row])).toString();
                    } else {
                        cells[12] = formatPadded(positionStops[row], positionInstruments[row]);
                    }
                    if ((positionFlags[row] & 2) != 0 || positionStops[row] != 0.0) {
                        positionFlags[row] |= 8;
                    }
                    if (doubles[6] != 0.0) {
                        positionFlags[row] |= 0x10;
                    }
                    break;
                }
            case 15:
                {
                    boolean isBuy = texts[0].trim().toUpperCase().compareTo("BUY") == 0;
                    orderBuyFlags[row] = (byte) (isBuy ? 1 : 0);
                    String priceKind = null;
                    if (ints[0] == 1) {
                        priceKind = "";
                    } else if (ints[0] == 2) {
                        priceKind = "";
                    } else if (ints[0] == 3) {
                        priceKind = "\u0426\u0435\u043d\u0430+\u0421\u0442\u043e\u043f";
                    }
                    cells[22] = priceKind;
                    if (doubles[0] > doubles[6]) {
                        cells[20] = formatDateValue(doubles[0]);
                        cells[21] = formatTime(doubles[0], true);
                    }
                    if (isBuy) {
                        cells[2] = "";
                    } else {
                        cells[2] = "";
                    }
                    switch (ints[2]) {
                        case 0:
                            cells[9] = "";
                            break;
                        case 1:
                            cells[9] = "\u0420\u044b\u043d\u043e\u0447.(\u0437\u0430\u043a\u0440.)";
                            break;
                        case 2:
                            cells[9] = "\u041c\u0430\u043b\u043e \u0441\u0440\u0435\u0434\u0441\u0442\u0432";
                            break;
                        case 3:
                            cells[9] = "\u0420\u044b\u043d\u043e\u0447.(\u043e\u0442\u043a\u0440.)";
                            break;
                        case 4:
                            cells[9] = "";
                            break;
                        case 5:
                            cells[9] = "\u0417\u0430\u043f\u0440\u043e\u0441(\u043e\u0442\u043a\u0440.)";
                            break;
                        case 10:
                            cells[9] = "\u0421\u0442\u043e\u043f\u041b\u0438\u043c\u0438\u0442(\u0432\u0441\u0435)";
                            break;
                        case 11:
                            cells[9] = "\u0421\u0442\u043e\u043f\u041b\u0438\u043c\u0438\u0442(\u043f\u043e\u0437\u0438\u0446.)";
                            break;
                        case 20:
                            cells[9] = "";
                            break;
                        case 21:
                            cells[9] = "\u0417\u0430\u0434\u0430\u043d.(\u043e\u0442\u043a\u0440.)";
                            break;
                        default:
                            cells[9] = "";
                            break;
                    }
                    cells[11] = cells[9];
                    switch (ints[3]) {
                        case 0:
                            cells[10] = "";
                            break;
                        case 1:
                            cells[10] = "";
                            break;
                        case 2:
                        case 16:
                            cells[10] = "";
                            break;
                        case 3:
                        case 18:
                            cells[10] = "\u041e\u0442\u043a\u0430\u0437(\u0437\u0430\u043f\u0440\u043e\u0441)";
                            break;
                        case 4:
                            cells[10] = "\u041d\u0435\u0430\u043a\u0442\u0438\u0432\u043d.";
                            break;
                        case 10:
                            cells[10] = "\u0418\u0441\u043f\u043e\u043b\u043d.";
                            break;
                        case 11:
                            cells[10] = "";
                            break;
                        case 12:
                            cells[10] = "";
                            break;
                        case 13:
                            cells[10] = "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442.";
                            break;
                        case 14:
                            cells[10] = "";
                            break;
                        case 15:
                            cells[10] = "\u041d\u0435\u0442 \u043a\u043e\u0442-\u043a";
                            break;
                        case 17:
                            cells[10] = "\u0421\u0442\u0430\u0440. \u043a\u043e\u0442-\u043a\u0430";
                            break;
                        case 19:
                            cells[10] = "";
                            break;
                        case 20:
                            cells[10] = "";
                            break;
                        case 21:
                            cells[10] = "\u041e\u0442\u043c\u0435\u043d. \u0433\u0440\u0443\u043f.";
                            break;
                        case 22:
                            cells[10] = "";
                            break;
                        default:
                            cells[10] = "";
                            break;
                    }
                    byte instrument = findInstrumentIndex((byte) ints[7]);
                    switch (ints[2]) {
                        case 4:
                        case 5:
                            cells[17] = formatPadded(doubles[3], instrument);
                            cells[18] = formatPadded(doubles[1], instrument);
                            if (ints[3] == 10) {
                                cells[4] = isBuy ? cells[18] : cells[17];
                            }
                            break;
                        default:
                            cells[4] = formatPadded(doubles[3], instrument);
                            cells[5] = formatPadded(doubles[7], instrument);
                            cells[6] = formatPadded(doubles[1], instrument);
                            break;
                    }
                    cells[1] = instrumentNames[instrument];
                    cells[3] = Integer.toString(ints[6] * lotSizes[instrument]);
                    break;
                }
            case 17:
                {
                    // a negative row is the summary line
                    if (row < 0) {
                        cells[3] = Integer.toString(totals[0]);
                        cells[8] = formatFixed(totalDoubles[2], 2);
                        break;
                    }
                    byte instrument = findInstrumentIndex((byte) ints[2]);
                    cells[1] = instrumentNames[instrument];
                    boolean isBuy = texts[1].trim().toUpperCase().compareTo("BUY") == 0;
                    byte pointIndex = findInstrumentIndex((byte) ints[2]);
                    if (pointIndex >= 0 && pointIndex < pointSizes.length) {
                        double points;
                        if (isBuy) {
                            points = (doubles[1] - doubles[0]) / pointSizes[pointIndex];
                        } else {
                            points = (doubles[0] - doubles[1]) / pointSizes[pointIndex];
                        }
                        cells[14] = Integer.toString((int) (points + (points > 0.0 ? 0.01 : -0.01)));
                    }
                    cells[4] = formatPadded(doubles[0], instrument);
                    cells[5] = formatPadded(doubles[1], instrument);
                    cells[7] = formatFixed(doubles[4], 2);
                    cells[8] = formatFixed(doubles[6], 2);
                    texts[2] = texts[2].trim().toUpperCase();
                    if (isBuy) {
                        cells[2] = "";
                    } else {
                        cells[2] = "";
                    }
                    if (texts[2].compareTo("") == 0) {
                        cells[13] = "";
                    } else if (texts[2].compareTo("STOP") == 0) {
                        cells[13] = "";
                    } else if (texts[2].compareTo("LIMIT") == 0) {
                        cells[13] = "";
                    } else if (texts[2].compareTo("ASKING") == 0) {
                        cells[13] = "";
                    } else if (texts[2].compareTo("MARGIN") == 0) {
                        cells[13] = "\u041c\u0430\u043b\u043e \u0441\u0440\u0435\u0434\u0441\u0442\u0432";
                    } else {
                        cells[13] = texts[2];
                    }
                    int volume = ints[1] * lotSizes[instrument];
                    cells[3] = Integer.toString(isBuy ? volume : -volume);
                    totals[0] += volume;
                    hasMoreHistory = doubles[5] != 0.0;
                    break;
                }
            case 19:
                balanceKinds[row] = (byte) (ints[4] & 3);
                if (texts[2].length() <= 0 || 'D' != texts[2].charAt(0)) {
                    balanceKinds[row] |= 8;
                }
                if (ints[1] != 0) {
                    balanceKinds[row] |= 4;
                }
                balanceFlags[row] = findInstrumentIndex((byte) ints[3]);
                recordPrices[row] = doubles[0];
                recordAltPrices[row] = doubles[5];
                cells[1] = instrumentNames[balanceFlags[row]];
                cells[2] = ints[1] == 0 ? ""
                        : "";
                cells[3] = Integer.toString(ints[2] * lotSizes[balanceFlags[row]]);
                if (texts[2].trim().toUpperCase().compareTo("DISABLED") == 0) {
                    cells[11] = "";
                } else {
                    cells[11] = "";
                }
                if ((balanceKinds[row] & 1) == 1) {
                    cells[4] = new StringBuffer().append("").append(formatPadded(doubles[5], balanceFlags[row])).toString();
                } else {
                    cells[4] = formatPadded(doubles[0], balanceFlags[row]);
                }
                if ((ints[4] & 2) != 0) {
                    cells[7] = new StringBuffer().append("").append(formatNumber(doubles[1] < 0.0 ? 0.0 : doubles[1])).toString();
                } else {
                    cells[7] = formatPadded(doubles[1] < 0.0 ? 0.0 : doubles[1], balanceFlags[row]);
                }
                if (doubles[4] > doubles[3]) {
                    cells[9] = formatDateValue(doubles[4]);
                    cells[10] = formatTime(doubles[4], false);
                }
                if ((balanceKinds[row] & 8) == 0) {
                    cells[12] = formatPadded(doubles[6], balanceFlags[row]);
                }
                if (doubles[2] < 0.0) {
                    doubles[2] = 0.0;
                }
                if (doubles[2] != 0.0) {
                    balanceKinds[row] |= 0x20;
                }
                if (doubles[1] > 0.0 || (ints[4] & 2) != 0) {
                    balanceKinds[row] |= 0x10;
                }
                cells[8] = formatPadded(doubles[2], balanceFlags[row]);
                break;
            case 22:
                if (row >= 0) {
                    // reuse the slot of the same instrument or the first free one
                    int slot = row;
                    for (int i = 0; i < row; i++) {
                        if (accountFlags[i] == 0 || accountFlags[i] == (byte) ints[1]) {
                            slot = i;
                            break;
                        }
                    }
                    accountFlags[slot] = (byte) ints[1];
                    bookRowCount = slot + 1;
                    byte instrument = findInstrumentIndex(accountFlags[slot]);
                    boolean isBuy = texts[1].trim().toUpperCase().compareTo("BUY") == 0;
                    int side = isBuy ? 0 : 1;
                    accountNames[side][slot] = Integer.toString(ints[0]);
                    accountBanks[side][slot] = formatPadded(doubles[0], instrument);
                    accountNumbers[side][slot] = formatPadded(doubles[1], instrument);
                    int useAlternate = ints[2];
                    double stopPrice = useAlternate != 0 ? doubles[9] : doubles[4];
                    if (stopPrice != 0.0) {
                        accountCards[side][slot] = new StringBuffer().append(useAlternate != 0 ? "" : "").append(formatPadded(stopPrice, instrument)).toString();
                    }
                    if (stopPrice != 0.0 && doubles[5] != 0.0) {
                        accountStates[side][slot] = formatFixed(doubles[5], 2);
                    }
                    if (doubles[6] != 0.0) {
                        accountCodes[side][slot] = formatPadded(doubles[6], instrument);
                    }
                    if (doubles[6] != 0.0 && doubles[7] != 0.0) {
                        accountTaxes[side][slot] = formatFixed(doubles[7], 2);
                    }
                    double sum = doubles[2] + doubles[3];
                    accountNotes[side][slot] = formatPadded(sum, 2);
                    accountAmounts[side][slot] = formatFixed(doubles[2], 2);
                    accountDates[side][slot] = formatFixed(doubles[3], 2);
                    if (isBuy) {
                        buyTotal += sum;
                    } else {
                        sellTotal += sum;
                    }
                }
                break;
            case 23:
                {
                    double ratio;
                    if (doubles[0] == 0.0) {
                        if (doubles[1] == 0.0) {
                            ratio = 0.0;
                        } else {
                            ratio = doubles[4] / doubles[1];
                        }
                    } else {
                        ratio = doubles[4] / doubles[0];
                    }
                    cells[7] = new StringBuffer().append(formatNumber(roundToDecimals(100.0 * ratio, 1))).append(" %").toString();
                    marginWarning = doubles[10] > 0.0;
                    break;
                }
            case 28:
                messageText = new StringBuffer().append(messageText).append(cells[0]).toString();
                break;
            case 69:
                // a newly closed trade raises the alert chosen for its close kind
                if (row >= 0 && lastHistoryTime != 0.0 && doubles[3] > lastHistoryTime) {
                    if (alertOptions[2] && texts[2].toUpperCase().compareTo("STOP") == 0) {
                        Controller.alert();
                        closeReason = 1;
                        if (alertOptions[3]) {
                            closeAlertRepeat = true;
                        }
                        break;
                    }
                    if (alertOptions[4] && texts[2].toUpperCase().compareTo("LIMIT") == 0) {
                        Controller.alert();
                        closeReason = 2;
                        if (alertOptions[5]) {
                            closeAlertRepeat = true;
                        }
                        break;
                    }
                    if (alertOptions[6] && texts[2].toUpperCase().compareTo("") == 0) {
                        Controller.alert();
                        closeReason = 3;
                        if (alertOptions[7]) {
                            closeAlertRepeat = true;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void startSession() {

        int sessionId = Packets.create(7798792, 8);
        Packets.writeInt(0, sessionId);
        Packets.send(sessionId);
    }

    public static void loadSnapshot(byte[] data) {
        String separator = "";
        String prevSelection = getOrderField(0);

        parseRecords(data, (byte) 19, 14, separator);

        selectedRecord = -1;
        if (prevSelection.length() > 0) {
            for (int i = 0; i < recordCount; i++) {
                String current = getOrderValue(0, i);
                if (prevSelection.compareTo(current) == 0) {
                    selectedRecord = i;
                    break;
                }
            }
        }

        if (selectedRecord == -1) {
            if (Controller.hasFeature(20)) {
                openScreen((byte) 19);
            }
            selectedRecord = recordCount > 0 ? 0 : -1;
        }

        recordsLoaded = true;
        if (dataReady) {
            Screens.show((byte) 18);
            Screens.layout();
            Screens.repaint();
        }
        Controller.refresh();
    }

    public static void applyColumnLayout(TerminalCanvas form, String itemID) {
        String[] list = splitString(itemID, ',');
        for (int i = 0; i < list.length; i += 2) {
            String original = decodeString(recordData[selectedRecord], columnIndexes[selectedRecord * 14
                    + parseIntOr(list[i + 1], 0)]);
            setItemText(form, list[i], original);
        }
        String instName = getInstrumentName((balanceKinds[selectedRecord] & 4) == 0, balanceFlags[selectedRecord]);

        setItemText(form, "", instName);

        FormItem item = form.findWidgetByName("");
        if (item != null) {
            item.fontSize = item.selectedFontSize = 3 +
                    ((balanceKinds[selectedRecord] & 4) == 0
                            ? -16777088
                            : 65408);
        }

        FormItem item1 = form.findWidgetByName("");
        if (item1 != null) {
            item1.fontSize = item1.selectedFontSize = 3 +
                    ((balanceKinds[selectedRecord] & 8) == 0
                            ? -1448498816
                            : 0);
        }

        FormItem item2 = form.findWidgetByName("");
        if (item2 != null) {
            item2.fontSize = item2.selectedFontSize = 3 +
                    ((balanceKinds[selectedRecord] & 0x10) == 0
                            ? -1448498816
                            : 0);
        }

        FormItem item3 = form.findWidgetByName("");
        if (item3 != null) {
            item3.fontSize = item3.selectedFontSize = 3 +
                    ((balanceKinds[selectedRecord] & 0x20) == 0
                            ? -1448498816
                            : 0);
        }

    }

    private static void saveSnapshot() {
        int sid = Packets.create(7929864, 9 + scriptText.length());
        Packets.writeInt(1, sid);
        Packets.writeString(scriptText, sid);
        Packets.send(sid);
    }
}
