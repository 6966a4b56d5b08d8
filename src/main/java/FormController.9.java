import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class FormController extends Canvas {

    public byte screenId = -1;
    public static int pending;
    public static int lastY;
    public short commandIndex = -1;
    public static double currentPrice;
    public static byte indicatorCount;
    public static String menuLabels[];
    public static byte indicatorCodes[];
    public static byte[] indicatorTypes;
    private static short currentSlot;
    public static int accessLevel;
    public static String errorText;
    public static String password;
    public static String depositLogin;
    public static String addressInput;
    public static String cityInput;
    public static String depositFirstName;
    public static String countryCode;
    public static String clientToken;
    public static boolean depositCompany;
    public static String depositPhone;
    public static boolean depositPhoneCheck;
    public static String billingId;
    public static String fontNameA;
    public static String contactInfo;
    public static String corrAccount;
    public static String msisdn;
    public static String lastName,
            firstName,
            emailAddress,
            addressLine,
            city,
            region,
            hintC,
            country,
            city2,
            helpB,
            emailConfirmInput;
    public static byte spRasch;
    public static byte layoutStyle;
    public static String payNick,
            balanceText,
            accountStatus;
    public static boolean isResident;
    public static String account,
            bank,
            bankBik,
            inn,
            surname,
            address,
            helpD,
            affiliateId;
    public static final short[] fieldCodes;
    public static byte activeMode;
    public static String[] instrumentNames;
    public static int[] barCounts;
    public static boolean[] enabledFlags;
    public static int activeCount;
    public static String[] itemDescriptions;
    public static boolean[] boolArrayB;
    public static int currentIndex;
    public static int current;
    public static byte levelA2;
    public static byte levelB2;
    public static boolean checkOpenFlag;
    public static boolean[] boolArrayE;

    /**
     * Показывает меню для выбранного слота индикатора
     */
    private static void confirmDelete(short param1) {

        // Rejects slots outside the array and negative types before any change to the display.
        if (param1 < 0 || param1 >= indicatorTypes.length || indicatorTypes[param1] < 0 || indicatorTypes[param1] > menuLabels.length) {
            return;
        }

        Draw.setActive(false);
        // openSlotEditor and applySlotParams work on currentSlot after the dialog, so it is set
        // before the dialog opens.
        currentSlot = param1;

        String menuText;
        // The settings item is offered only when ChartState.hasSettings reports parameters for
        // this type. The text is a list of label,command pairs.
        if (ChartState.hasSettings(indicatorTypes[param1])) {
            menuText = "Параметры,79," + "Удалить,80";
        } else {
            menuText = "Удалить,80";
        }
        showConfirmDialog(menuText, menuLabels[indexOfCode(indicatorTypes[currentSlot])], (byte) 3);
    }

    /**
     * Сбрасывает параметры индикатора в слоте
     */
    private static void resetSlot(int param1) {
        // Zeros all six parameter arrays for the slot. The indicator type and the cached values
        // stay as they are.
        final short[] kinds = ChartState.kinds;
        final short[] sizes = ChartState.sizes;
        final short[] levels = ChartState.levels;
        ChartState.thresholds[param1] = 0;
        levels[param1] = 0;
        sizes[param1] = 0;
        kinds[param1] = 0;
        final float[] offsets = ChartState.offsets;
        ChartState.limits[param1] = 0.0F;
        offsets[param1] = 0.0F;
    }

    /**
     * Открывает экран параметров индикатора в текущем слоте
     */
    private static void openSlotEditor() {

        // Type 0 marks an empty slot, which has no editor.
        if (currentSlot < 0 || currentSlot >= indicatorTypes.length || indicatorTypes[currentSlot] <= 0) {
            return;
        }
        // The screen id is 30 plus the type: type 1 opens screen 31 and type 36 opens screen 66,
        // matching the cases in applySlotParams.
        openScreen((byte) (31 +
                indicatorTypes[currentSlot] - 1));
    }

    /**
     * Применяет параметры индикатора из формы и сохраняет их
     */
    private static void applySlotParams(final FormController param1) {
        byte t;
        switch (param1.screenId) {
            case 31:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l_adx"), 14);
                break;
            case 32:
                t = getByteValue(param1, "ls_tp");
                // A list index outside 0..3 falls back to 1.
                ChartState.kinds[currentSlot] = (short) (t >= 0 && t < 4 ? t : (byte) 1);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_n_bar"), 10);
                ChartState.offsets[currentSlot] = (float) parseDoubleOr(getTextValue(param1, "e_otst"), 2.0);
                break;
            case 33:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "lc"), 20);
                ChartState.offsets[currentSlot] = (float) parseDoubleOr(getTextValue(param1, "lbc"), -100.0);
                ChartState.limits[currentSlot] = (float) parseDoubleOr(getTextValue(param1, "ubc"), 100.0);
                break;
            case 35:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l_ma"), 10);
                break;
            case 36:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l_ema"), 10);
                break;
            case 37:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l1"), 12);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l2"), 26);
                ChartState.levels[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l3"), 9);
                break;
            case 38:
                ChartState.offsets[currentSlot] = (float) parseDoubleOr(getTextValue(param1, "e_af"), 0.2);
                break;
            case 39:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l_r"), 14);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l_str"), 30);
                ChartState.levels[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_u_str"), 70);
                break;
            case 40:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l_r"), 10);
                break;
            case 41:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_n"), 20);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_s"), 10);
                ChartState.levels[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_v"), 25);
                ChartState.thresholds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_w"), 75);
                break;
            case 42:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_n"), 20);
                break;
            case 45:
                // период; множитель; сдвиг
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ln"), 21);
                ChartState.offsets[currentSlot] = (float) parseDoubleOr(getTextValue(param1, "e_ml"), 9.0);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_hl"), 50);

                // The colour list indices are stored unchanged in levels and thresholds.
                t = getByteValue(param1, "ls_clrP");
                ChartState.levels[currentSlot] = (short) t;
                t = getByteValue(param1, "ls_clrM");
                ChartState.thresholds[currentSlot] = (short) t;

                break;
            case 47:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_l_atr"), 14);
                break;
            case 49:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_fst"), 3);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_slw"), 13);
                break;
            case 50:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ln"), 9);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_tb"), 70);
                ChartState.levels[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_lb"), -70);
                break;
            case 51:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ln"), 13);
                ChartState.offsets[currentSlot] = (float) parseDoubleOr(getTextValue(param1, "e_ovb"), 0.699999988079071);
                ChartState.limits[currentSlot] = (float) parseDoubleOr(getTextValue(param1, "e_ovs"), 0.30000001192092896);
                break;
            case 52:
            case 53:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ln"), 14);
                break;
            case 54:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_xl1"), 3);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_xl2"), 13);
                break;
            case 56:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_tsp"), 9);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ksp"), 26);
                ChartState.levels[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ssp"), 52);
                break;
            case 57:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ln"), 14);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_dis"), 0);
                break;
            case 59:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ln"), 20);
                ChartState.offsets[currentSlot] = (float) parseDoubleOr(getTextValue(param1, "e_upp"), 0.699999988079071);
                ChartState.limits[currentSlot] = (float) parseDoubleOr(getTextValue(param1, "e_dnp"), 0.699999988079071);
                break;
            case 60:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ln"), 20);
                break;
            case 61:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_str"), 4);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ln"), 6);
                break;
            case 62:
            case 63:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_p"), 50);
                break;
            case 64:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_al"), 28);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_tl"), 5);
                break;
            case 65:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_ln"), 18);
                break;
            case 66:
                ChartState.kinds[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_a1l"), 7);
                ChartState.sizes[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_a2l"), 14);
                ChartState.levels[currentSlot] = (short) parseIntOr(getTextValue(param1, "e_a3l"), 28);
                break;
            default:
                break;
        }
        saveIndicators();
    }

    /**
     * Reads the form's default store, without a numeric suffix.
     */
    public static void loadSlot(int param1) {
        loadSlotRecord(param1, -1);
    }

    /**
     * Загружает сохранённые в RMS данные формы param1
     */
    public static void loadSlotRecord(int param1, int param2) {

        if (param1 < 0 || param1 >= formNames.length) {
            return;
        }

        try {
            ByteArrayInputStream is = null;
            DataInputStream ds = null;
            String tableName = "";
            byte b = 0;
            RecordStore rs;
            // A non-negative param2 is appended to the store name, so each number keeps its own
            // copy of the form: form name plus "2" for param2 2.
            if (param2 >= 0) {
                tableName = "" + param2;
            }
            // Form 31 always uses the shared "indicators" store and ignores param2.
            if (param1 == 31) {
                tableName = "indicators";
            } else {
                tableName = formNames[param1] + tableName;
            }
            // Opening with create set to true turns a missing store into an empty one instead of
            // failing. That leads to the empty-store branch below.
            rs = RecordStore.openRecordStore(tableName, true);

            try {
                // An empty store leaves the fields as they are. Only form 7 resets its flags,
                // through updateChecked.
                if (rs.getNumRecords() == 0) {
                    switch (param1) {
                        case 7:
                            updateChecked();
                            break;
                        default:
                            break;
                    }
                } else {
                    byte[] rb = rs.getRecord(1);
                    if (rb == null) {
                        return;
                    }

                    is = new ByteArrayInputStream(rb);
                    ds = new DataInputStream(is);

                    // An exception from a short or damaged record is swallowed by the outer catch.
                    // Fields read before it keep their new values and the rest keep their old
                    // ones.
                    try {
                        switch (param1) {
                            case 0:
                                errorText = ds.readUTF();
                                password = ds.readUTF();
                                accessLevel = ds.readInt();
                                break;
                            case 3:
                                depositLogin = ds.readUTF();
                                addressInput = ds.readUTF();
                                cityInput = ds.readUTF();
                                depositFirstName = ds.readUTF();
                                countryCode = ds.readUTF();
                                clientToken = ds.readUTF();
                                depositCompany = ds.readBoolean();
                                depositPhone = ds.readUTF();
                                depositPhoneCheck = ds.readBoolean();
                                break;
                            case 4:
                                // The first byte is read only to skip it.
                                ds.readByte();
                                spRasch = ds.readByte();
                                layoutStyle = ds.readByte();
                                billingId = ds.readUTF();
                                payNick = ds.readUTF();
                                fontNameA = ds.readUTF();
                                balanceText = ds.readUTF();
                                accountStatus = ds.readUTF();
                                isResident = ds.readBoolean();
                                contactInfo = ds.readUTF();
                                bank = ds.readUTF();
                                bankBik = ds.readUTF();
                                corrAccount = ds.readUTF();
                                msisdn = ds.readUTF();
                                inn = ds.readUTF();
                                lastName = ds.readUTF();
                                firstName = ds.readUTF();
                                surname = ds.readUTF();
                                account = ds.readUTF();
                                emailAddress = ds.readUTF();
                                addressLine = ds.readUTF();
                                address = ds.readUTF();
                                city = ds.readUTF();
                                region = ds.readUTF();
                                hintC = ds.readUTF();
                                country = ds.readUTF();
                                city2 = ds.readUTF();
                                helpB = ds.readUTF();
                                emailConfirmInput = ds.readUTF();
                                helpD = ds.readUTF();
                                affiliateId = ds.readUTF();
                                break;
                            case 7:
                                updateChecked();
                                int m = ds.readInt();
                                // Flags are stored by position i. The instrument index only
                                // decides whether the code is still known.
                                if (m <= boolArrayB.length) {
                                    for (int i = 0; i < m; i++) {
                                        byte mode = findInstrumentIndex(ds.readInt());
                                        boolArrayB[i] = ds.readBoolean();
                                        if (mode < 0) {
                                            // неизвестный код - включить
                                            boolArrayB[i] = true;
                                        }
                                    }
                                }
                                b = ds.readByte();
                                // activeMode changes only for a valid index into fieldCodes.
                                if (b >= 0 && b < fieldCodes.length) {
                                    activeMode = b;
                                }
                                break;
                            case 30:
                                levelA2 = ds.readByte();
                                levelB2 = ds.readByte();
                                currentIndex = ds.readByte();
                                checkOpenFlag = ds.readByte() != 0;
                                break;
                            case 31:
                                // индикаторы на графике
                                b = ds.readByte();
                                // A count above five, or a negative count, loads as no indicators.
                                if (b >= 0 && b <= 5) {
                                    indicatorCount = b;
                                } else {
                                    indicatorCount = 0;
                                }
                                // Each slot takes 17 bytes: a type byte, four shorts and two
                                // floats. A record with two indicators is therefore 1 + 2 * 17 =
                                // 35 bytes. Slots past the count keep their previous contents.
                                for (int i = 0; i < indicatorCount; i++) {
                                    b = ds.readByte();
                                    // Types outside 0..36 become 0, the empty slot. This keeps
                                    // openSlotEditor's screen ids within 31..66.
                                    if (b < 0 || b > 36) {
                                        b = 0;
                                    }
                                    indicatorTypes[i] = (byte) b;
                                    // Cached values are dropped so the chart recomputes the slot
                                    // from the loaded parameters.
                                    ChartState.cache[i] = null;
                                    ChartState.cacheFloat[i] = null;
                                    ChartState.dirty[i] = false;
                                    ChartState.kinds[i] = ds.readShort();
                                    ChartState.sizes[i] = ds.readShort();
                                    ChartState.levels[i] = ds.readShort();
                                    ChartState.thresholds[i] = ds.readShort();
                                    ChartState.offsets[i] = ds.readFloat();
                                    ChartState.limits[i] = ds.readFloat();
                                }
                                break;
                            case 71:
                                for (int i = 0; i < 8; i++) {
                                    boolArrayE[i] = ds.readBoolean();
                                }
                                break;
                            default:
                                break;
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (ds != null) {
                            ds.close();
                        }
                    }
                }
            } finally {
                // This also runs on the early return for a null record, so an opened store is
                // always closed.
                rs.closeRecordStore();
                rs = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits on every occurrence of param2 and always returns at least one element. "" gives [""],
     * "a,,b" gives ["a", "", "b"], and "a,b," ends with an empty element.
     */
    public static String[] splitString(String param1, char param2) {
        Vector v = new Vector();
        int i1 = 0;
        int i2;
        while (i1 < param1.length() && (i2 = param1.indexOf(param2, i1)) >= 0) {
            v.addElement(param1.substring(i1, i2));
            i1 = i2 + 1;
        }
        v.addElement(param1.substring(i1));

        String[] strArray = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            strArray[i] = (String) v.elementAt(i);
        }

        return strArray;
    }

    /**
     * заменяет первое вхождение param2 в param1 на param3
     */
    public static String replaceFirst(String param1, String param2,
            String param3) {
        // An empty param2 matches at position 0, so param3 is prepended. An empty param1 is
        // returned unchanged because the loop never runs.
        for (int i = 0; i < param1.length(); i++) {
            if (param1.startsWith(param2, i)) {
                return param1.substring(0, i) + param3
                        + param1.substring(i + param2.length());

            }

        }

        return param1;
    }

    /**
     * Returns param2 for any text Integer.parseInt rejects, including null, empty text,
     * surrounding spaces and values outside int range.
     */
    public static int parseIntOr(String param1, int param2) {
        try {
            return Integer.parseInt(param1);
        } catch (Exception exception) {
            return param2;
        }

    }

    /**
     * Catching Exception rather than only NumberFormatException also covers null input.
     */
    public static double parseDoubleOr(String param1, double param2) {
        try {
            return Double.parseDouble(param1);
        } catch (Exception exception) {
            return param2;
        }

    }

    /**
     * Rounds half away from zero to param2 decimals: 1.25 with one decimal gives 1.3, and -1.25
     * gives -1.3. A negative param2 acts as zero. More than 18 decimals overflows the long factor.
     */
    public static double roundToDecimals(double param1, int param2) {
        long l1 = 1;
        for (int i = 0; i < param2; i++) {
            l1 *= 10L;
        }

        double d = (double) (param1 < 0 ? -0.5D : 0.5D);
        // The cast truncates toward zero, so adding 0.5 with the sign of param1 turns truncation
        // into rounding on both sides of zero.
        long l2 = (long) (param1 * l1 + d);
        return (double) l2 / (double) l1;
    }

    /**
     * Prints param1 with up to six fractional digits and drops trailing zeros. param2 is a minimum
     * number of decimals and param3 a minimum width of the integer part. Extra digits are never
     * cut to param2: formatNumber(3.14159, 2, 0) gives "3.14159", formatNumber(2.5, 2, 0) gives
     * "2.50", and formatNumber(2.5, 0, 3) gives "002.5".
     */
    public static String formatNumber(double param1, int param2, int param3) {
        // Scaling by 10^6 fixes precision at six decimals. The product must fit in a long, so
        // magnitudes above about 9.2e12 are out of range. Values that round to zero at six
        // decimals print as "0" with no sign.
        long roundToDecimals = (long) roundToDecimals(param1 * 1000000.0D, 0);
        int integerPartLength = 0;
        StringBuffer buffer = new StringBuffer();
        // Set for negative input. The sign goes in last so zero padding lands between the sign and
        // the digits: -0.4 with param3 2 gives "-00.4".
        boolean notMinus = roundToDecimals < 0;
        buffer.append(Math.abs(roundToDecimals));

        // дополняет то что до точки
        for (int x = 0; buffer.length() < 7; x++) {
            buffer.insert(x, '0');
        }

        int integerPartLength2 = buffer.length();
        int c = 6;
        // режет конечные нули дробной части
        while (c > 0 && buffer.charAt(--integerPartLength2) == '0') {
            buffer.deleteCharAt(integerPartLength2);
            c--;
        }
        // c now counts the fractional digits left. Zero means a whole number, which gets a point
        // only when param2 asks for decimals.
        if (c > 0) {
            integerPartLength = integerPartLength2 + 1 - c;
            buffer.insert(integerPartLength, '.');
            if (param2 > 0) {
                c = (integerPartLength + 1 + param2)
                        - buffer.length();
                buffer.ensureCapacity(buffer.length() + c);
                while (c-- > 0) {
                    buffer.append('0');
                }
            }
        } else if (param2 > 0) {
            buffer.ensureCapacity(buffer.length() + 1 + param2);
            integerPartLength = buffer.length();
            buffer.append('.');
            while (param2-- > 0) {
                buffer.append('0');
            }
        }
        // выравнивает длину целой части выражения
        if (param3 > 0) {
            // The width counts integer digits only, not the sign or the fraction.
            c = param3 - integerPartLength;
            while (c > 0) {
                c--;
                buffer.insert(0, '0');
            }
        }

        if (notMinus) {
            buffer.insert(0, '-');
        }

        return buffer.toString();
    }

    /**
     * Forces no decimals but keeps any non-zero fraction: formatWhole(2.5) gives "2.5" and
     * formatWhole(3.0) gives "3".
     */
    public static String formatWhole(double param1) {
        return formatNumber(param1, 0, 0);
    }

    public static String formatDecimals(double param1, int param2) {
        return formatNumber(param1, param2, 0);
    }

    public static String formatPadded(double param1, int param2) {
        return formatNumber(param1, getMagnitude(param2),
                getDecimalPosition(param2));
    }

    /**
     * Negative values become an empty string. Zero still prints "0".
     */
    public static String formatNonNegative(double param1) {
        return param1 < 0.0D ? "" : formatWhole(param1);
    }

    public static String formatNonNegativePadded(double param1, int param2) {
        return param1 < 0.0D ? "" : formatPadded(param1, param2);
    }

    /**
     * Unlike formatNonNegativePadded, zero also gives an empty string.
     */
    public static String formatPositive(double param1, int param2) {
        return param1 <= 0.0D ? "" : formatPadded(param1, param2);
    }

    /**
     * Accepts "H:M" with hours 0..23 and minutes 0..59 and returns {hours, minutes}. Anything else
     * gives null, including a second colon as in "12:30:00".
     */
    public static int[] parseTime(String param1) {
        int[] time = new int[]{0, 0};
        int index = param1.indexOf(':');
        if (index < 0) {
            return null;
        }

        try {
            time[0] = Integer.parseInt(param1.substring(0, index));
            time[1] = Integer.parseInt(param1.substring(index + 1, param1.length()));
        } catch (NumberFormatException numberformatexception) {
            return null;
        }
        if (time[0] >= 0 && time[0] <= 23 && time[1] >= 0
                && time[1] <= 59) {
            return time;
        }

        return null;
    }

    /**
     * Accepts "H:M:S" or "H:M:S.F" and returns {hours, minutes, seconds, fraction}, with fraction
     * 0..999 and 0 when it is absent. The fraction is read as a plain integer, so "10:00:00.5"
     * gives 5, not 500.
     */
    public static int[] parseTimeWithSeconds(String param1) {
        int[] time = new int[]{0, 0, 0, 0};
        int index1 = param1.indexOf(':');
        if (index1 < 0) {
            return null;
        }

        int index2 = param1.indexOf(':', index1 + 1);
        if (index2 < 0) {
            return null;
        }

        int index3 = param1.indexOf('.', index2 + 1);
        try {
            time[0] = Integer.parseInt(param1.substring(0, index1));
            time[1] = Integer.parseInt(param1.substring(index1 + 1, index2));
            time[2] = Integer.parseInt(param1.substring(index2 + 1,
                    index3 < 0 ? param1.length() : index3));

            if (index3 < 0) {
                time[3] = 0;
            } else {
                time[3] = Integer.parseInt(param1.substring(index3 + 1,
                        param1.length()));
            }
        } catch (NumberFormatException numberformatexception) {
            return null;
        }
        if (time[0] >= 0 && time[0] <= 23 && time[1] >= 0
                && time[1] <= 59 && time[2] >= 0
                && time[2] <= 59 && time[3] >= 0
                && time[3] <= 999) {
            return time;
        }

        return null;
    }

}
