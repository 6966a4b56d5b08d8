import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class FormController extends Canvas {
    public byte screenId = -1;
    public Vector widgets = null;
    public int focusIndex;
    public static int interval = 1000;
    public static int lineHeight = parseSetting("18", 18);
    public static int textColor = 9618687;
    public static int anchorY = Integer.MIN_VALUE;
    public static int padding = 2;
    private static boolean ready = false;
    public static int halfHeight;
    public static int mode;
    public static int[] layoutValues = null;
    public static int padding2;
    public static int scrollStep;
    public static int selectedIndex;
    public TextItem header;
    public static int offsetX = 0;
    public static int visibleRows = 3;
    public static int offsetY = 0;
    public static int cursor = 0;
    private static FormController instance = null;
    /**
     * Holds the list screen id (15, 17, 22 or 23) whose dates the filter screen 16 shows. The
     * initial 6 matches none of them, so the filter fields stay as they are.
     */
    public static byte defaultAction = 6;
    public static int waitCounter;
    public static long lastTime;
    public static boolean active;
    public static byte currentState;
    public int scrollPos = 0;
    public int extent;
    public boolean layoutDone = false;
    public static short commandCode;
    public static double lastResult;
    public static int amount;
    public static byte[] buffer;
    private static short currentSlotId;
    public static int accessLevel;
    public static String login;
    public static String password;
    public static boolean depositFormLoaded;
    public static String depositLogin;
    public static String depositPassword;
    public static String depositMail;
    public static String depositFirstName;
    public static String depositLastName;
    public static String depositCountry;
    public static boolean depositCompany;
    public static String depositPhone;
    public static boolean depositPhoneCheck;
    public static boolean requisitesLoaded;
    public static String birthDate;
    public static String passportNumber;
    public static String country;
    public static String corrAccount;
    public static String wmAccount;
    public static String lastName;
    public static String firstName;
    public static String recipient;
    public static String postIndex;
    public static String city;
    public static String region;
    public static String regLogin;
    public static String regPassword;
    public static String phonePassword;
    public static String regPasswordRepeat;
    public static String phonePasswordRepeat;
    public static byte spRasch;
    public static String passportSeries;
    public static String passportIssuer;
    public static String passportDate;
    public static boolean isResident;
    public static String account;
    public static String bank;
    public static String bankBik;
    public static String inn;
    public static String surname;
    public static String address;
    public static String phone;
    public static String email;
    public static final short[] lookupTable;
    public static byte periodIndex;
    public static String[] labels;
    public static int[] values;
    public static boolean[] selected;
    public static short[] rowIds;
    public static String[] titles;
    public static int currentIndex;
    public static boolean tradeMode;
    public static boolean pendingMode;
    public static boolean awaitingReply;
    public static int buttonWidth;
    public static boolean openOrder;
    /**
     * Set to the screen the 8–11 group was entered from.
     */
    public static byte defaultLevel;
    public static boolean trailingOrder;
    public static boolean trailingStop;
    public static boolean activeSl;
    public static boolean actOrderEnabled;
    public static int groupNumber;
    public static boolean expiryEnabled;
    public static String expiryDate;
    public static String expiryTime;
    public static double actPrice;
    public static double actPriceSl;
    public static double price;
    public static boolean marketFlag;
    public static int current;
    public static byte[] rowFlags;
    public static double[] stopPrices;
    public static double[] dateValues;
    public static double[] actPrices;
    public static byte[] flags;
    public static int[] orderIds;
    /**
     * Negative means not loaded: entering screen 15 then requests the history. Leaving 15 for any
     * screen but 16 or 79 sets it back to -1.
     */
    public static int historyIndex;
    public static String beginDate;
    public static String endDate;
    public static boolean ctFlag;
    public static byte[][] historyRows;
    public static short[] historyIds;
    /**
     * Negative makes entry to screen 17 request the transfers.
     */
    public static int transferIndex;
    public static String bdDate;
    public static String edDate;
    public static boolean ctFlagF;
    /**
     * Negative makes entry to screen 19 select all rows and start a session request.
     */
    public static int sessionIndex;
    /**
     * Negative makes entry to screen 22 reload. Leaving 22 for anything but 16 sets it to -1.
     */
    public static int editingOrder;
    public static String bdDate2;
    public static String edDate2;
    public static boolean ctFlag2;
    public static String[][] cells;
    public static boolean awaitingReply2;
    public static String archiveFromDate;
    public static String archiveToDate;
    public static boolean archiveIncludeClosed;
    public static boolean commentFlag;
    public static String infoText;
    public static String extraInfo;
    /**
     * Negative makes entry to screen 28 request the data. Leaving 28 or 78 for another screen sets
     * it back to -1.
     */
    public static int bankCount;
    public static int currentPage;
    public static int listIndex;
    public static int dataLength;
    public static byte[] pageData;
    public static int[] blockOffsets;
    public static byte timeGroup;
    public static byte scale;
    public static boolean checkOpenFlag;
    public static boolean dataReady;
    public static boolean autoSend;
    public static boolean sessionStarted;
    public static boolean busy;
    public static final Object lock;
    public static int protectionRow;
    public static boolean[] typeFlags;
    public static String[] roomNames;
    public static Vector[] queues;
    public static boolean chatMode;
    public static byte tariffIndex;
    public static int[] tariffIds;
    public static String[] tariffNames;
    public static String[] instrumentNames;

    /**
     * Runs on every screen change. It first tears down state owned by the screen being left,
     * unless the target still uses it, then fills the target's widgets from the static fields.
     * prev may be null; next must not be.
     */
    public static void applyTransition(FormController prev, FormController next) {
        if (prev != null) {
            // leaving the trade screens drops their mode flags
            if (prev.screenId >= 8 && prev.screenId <= 11 && (next.screenId < 8 || next.screenId > 11)) {
                tradeMode = false;
                pendingMode = false;
                marketFlag = false;
            }
            // Chart data is shared by screen 29, screens 31–68 and screens 81–85. Leaving those
            // for anything but 29 discards it and clears busy.
            if ((prev.screenId >= 31 && prev.screenId < 69 || prev.screenId >= 81 && prev.screenId <= 85)
                    && next.screenId != 29) {
                clearChartData();
                busy = false;
            }
            switch (prev.screenId) {
                // There is no break here: leaving screen 8 also runs the screen 9 check below,
                // after dropping any pending reply.
                case 8:
                    if (awaitingReply) {
                        awaitingReply = false;
                        requestQuote("");
                    }
                case 9:
                    // Leaving the 8–11 group has already cleared tradeMode and pendingMode above,
                    // so this save only happens when moving between screens inside that group,
                    // such as 8 to 9.
                    if (prev.screenId != next.screenId && (tradeMode || pendingMode)) {
                        loadSettings(prev);
                    }
                    break;
                case 15:
                    // historyIndex -1 makes the next entry to screen 15 request the history again.
                    // Going to the filter screen 16 or to screen 79 keeps the loaded rows.
                    if (next.screenId != 16 && next.screenId != 79) {
                        historyIndex = -1;
                        historyRows = null;
                        historyIds = null;
                    }
                    break;
                case 17:
                    if (next.screenId != 16 && next.screenId != 18) {
                        resetLayout();
                    }
                    break;
                case 22:
                    // editingOrder -1 makes the next entry to screen 22 reload. Only a visit to
                    // the filter screen 16 keeps the list.
                    if (next.screenId != 16) {
                        editingOrder = -1;
                        resetOrders();
                    }
                    break;
                // Screen 23 state is reset on every exit, including to the filter screen 16.
                case 23:
                    resetPending();
                    break;
                case 28:
                case 78:
                    // Screens 28 and 78 share the paged data, so switching between them keeps it.
                    // bankCount -1 makes screen 28 request it again on entry.
                    if (next.screenId != 28 && next.screenId != 78) {
                        listIndex = -1;
                        currentPage = -1;
                        bankCount = -1;
                        dataLength = 0;
                        pageData = null;
                        blockOffsets = null;
                    }
                    break;
                // From screen 29 the chart data survives only for screens 30, 31–68, 81–85, 14 and
                // 21. Any other target discards it and clears busy.
                case 29:
                    if (next.screenId != 30 && (next.screenId < 31 || next.screenId >= 69)
                            && (next.screenId < 81 || next.screenId > 85) && next.screenId != 14
                            && next.screenId != 21) {
                        clearChartData();
                        busy = false;
                    }
                    break;
                case 69:
                    // Only screen 70 keeps the selected protection row.
                    if (next.screenId != 70) {
                        protectionRow = -1;
                    }
                    break;
                case 73:
                    // Screens 73–76 form one group, and the chat is reset only when leaving that
                    // range.
                    if (next.screenId < 73 || next.screenId > 76) {
                        resetChat(true);
                    }
                    break;
                default:
                    break;
            }
        }

        // Entering a screen sets commandCode for that screen. Lists already loaded are reused
        // instead of being requested again.
        switch (next.screenId) {
            case 0:
                setText(next, "e_login", login);
                setText(next, "e_passw", password);
                setOptionIndex(next, "ls_access", (byte) accessLevel);
                break;
            case 3:
                // Slot 3 is loaded once per run. Later entries reuse the static fields as they
                // stand.
                if (!depositFormLoaded) {
                    loadSlot(3);
                    depositFormLoaded = true;
                }
                setText(next, "e_d_login", depositLogin);
                setText(next, "e_d_pass", depositPassword);
                setText(next, "e_d_mail", depositMail);
                setText(next, "e_d_fname", depositFirstName);
                setText(next, "e_d_lname", depositLastName);
                setText(next, "e_d_country", depositCountry);
                setChecked(next, "chk_d_comp", depositCompany);
                setText(next, "e_d_ph", depositPhone);
                setChecked(next, "chk_d_ph", depositPhoneCheck);
                break;
            case 4:
                // Slot 4 is loaded once per run, like slot 3 above.
                if (!requisitesLoaded) {
                    loadSlot(4);
                    requisitesLoaded = true;
                }
                setOptionIndex(next, "ls_sp_rasch", spRasch);
                setText(next, "e_r_birth", birthDate);
                setText(next, "e_r_passser", passportSeries);
                setText(next, "e_r_passnum", passportNumber);
                setText(next, "e_r_passprov", passportIssuer);
                setText(next, "e_r_passdate", passportDate);
                setChecked(next, "chk_r_isrf", isResident);
                setText(next, "e_r_country", country);
                setText(next, "e_r_bank", bank);
                setText(next, "e_r_bik", bankBik);
                setText(next, "e_r_kor", corrAccount);
                setText(next, "e_r_wm", wmAccount);
                setText(next, "e_r_inn", inn);
                setText(next, "e_r_lastname", lastName);
                setText(next, "e_r_firstname", firstName);
                setText(next, "e_r_surname", surname);
                setText(next, "e_r_schet", account);
                setText(next, "e_r_rec", recipient);
                setText(next, "e_r_index", postIndex);
                setText(next, "e_r_address", address);
                setText(next, "e_r_city", city);
                setText(next, "e_r_region", region);
                setText(next, "e_r_login", regLogin);
                setText(next, "e_r_pass", regPassword);
                setText(next, "e_r_telpass", phonePassword);
                setText(next, "e_r_repass", regPasswordRepeat);
                setText(next, "e_r_retelpass", phonePasswordRepeat);
                setText(next, "e_r_tel", phone);
                setText(next, "e_r_mail", email);
                applyCheckboxes(next);
                break;
            case 6:
                commandCode = 0;
                break;
            case 7: {
                OptionSelector tariffList = (OptionSelector) next.findWidgetByName("lst_tp");
                tariffList.clear();
                if (tariffNames != null) {
                    // tariffIds is read whenever tariffNames is set, so both must be assigned
                    // together. Commands are refreshed only when at least one tariff id exists.
                    for (byte i = 0; i < tariffNames.length; i++) {
                        tariffList.add(tariffNames[i]);
                    }
                    setOptionIndex(next, "lst_tp", tariffIndex);
                    if (tariffIds.length > 0) {
                        next.refreshCommands();
                    }
                }
                setOptionIndex(next, "l_r_p", periodIndex);
                break;
            }
            case 8:
            case 9:
                commandCode = 2;
                awaitingReply = false;
                saveSelection((OptionSelector) next.findWidgetByName("lst_o_instr"));
                // Entering from outside the 8–11 group resets the session and subscribes to the
                // current instrument. Moving inside the group reuses what is already loaded.
                if (prev.screenId < 8 || prev.screenId > 11) {
                    buttonWidth = 0;
                    resetSessionState(true);
                    if (prev != null) {
                        defaultLevel = prev.screenId;
                    }
                    sendRequestForCode(currentIndex);
                    sendInstrumentSubscription(currentIndex);
                }
                showInstrumentInfo(next);
                showOrderForm(next);
                break;
            case 10:
                setItemText(next, "l_price", formatPositive(price, findInstrumentIndex(currentIndex)));
                setItemText(next, "l_time", "10");
                break;
            case 11:
                setChecked(next, "chk_oo", openOrder);
                // Pending orders show the activation, expiry and group fields and pass the
                // stop-loss activation fields to setHidden; market orders do the reverse. The
                // trailing stop checkbox is filled in both cases.
                if (pendingMode) {
                    setChecked(next, "chk_tr_ord", trailingOrder);
                    setChecked(next, "chk_act_order", actOrderEnabled);
                    setText(next, "e_act_price", formatNonNegativePadded(actPrice, findInstrumentIndex(currentIndex)));
                    setChecked(next, "chk_srok", expiryEnabled);
                    setText(next, "e_sr_date", expiryDate);
                    setText(next, "e_sr_time", expiryTime);
                    setText(next, "e_n_gr", Integer.toString(groupNumber));
                    setHidden(next, "chk_act_sl,l_apsl,e_act_price_sl", false);
                } else {
                    setChecked(next, "chk_act_sl", activeSl);
                    setText(next, "e_act_price_sl", formatNonNegativePadded(actPriceSl, findInstrumentIndex(currentIndex)));
                    setHidden(next, "chk_tr_ord,chk_act_order,l_ap,e_act_price,chk_srok,l_d,e_sr_date,l_t,e_sr_time,l_ng,e_n_gr", false);
                }
                setChecked(next, "chk_tr_sl", trailingStop);
                break;
            case 12:
                commandCode = 3;
                // The list is requested only when arriving from outside 12–14, so opening a row
                // and coming back does not reload it.
                if (prev.screenId < 12 || prev.screenId > 14) {
                    setAllSelected(true);
                    sendInstrumentSubscription(-1);
                    sendClearRequest();
                    showDataWait();
                }
                break;
            case 13:
                // Each pair in the string is a widget name followed by a number for that widget.
                fillForm(next,
                        "l_i,1,l_v,3,l_s,2,l_opv,4,l_crv,5,l_prv,9,l_prpv,8,l_swv,7,l_slv,12,l_tpv,13,l_dtv,10,l_tmv,11,l_obv,15,l_pnv,0");
                break;
            case 14:
                // Flag value 2 marks a trailing row, and a clear flag value 1 marks an active one.
                // A trailing stop is shown as a whole number; otherwise it is formatted with
                // rowFlags[current].
                setChecked(next, "chk_trailing", (flags[current] & 2) != 0);
                setText(next, "e_limit", getCellText(13));
                setChecked(next, "chk_active", (flags[current] & 1) == 0);
                setText(next, "e_actprice", formatNonNegativePadded(actPrices[current], rowFlags[current]));
                if ((flags[current] & 2) != 0) {
                    setText(next, "e_stop", formatWhole(stopPrices[current]));
                } else {
                    setText(next, "e_stop", formatPadded(stopPrices[current], rowFlags[current]));
                }
                setText(next, "e_grp", getCellText(14));
                // A stored date of 0.0 means no expiry. The date and time fields then start with
                // the current date and time.
                boolean dateSet = dateValues[current] != 0.0;
                setChecked(next, "chk_srok", dateSet);
                setText(next, "e_actdate", dateSet ? formatDateValue(dateValues[current]) : currentDate());
                setText(next, "e_acttime", dateSet ? formatTime(dateValues[current], false) : currentTime());
                // Copies the selected row's order id into amount.
                amount = orderIds[current];
                break;
            case 15:
                commandCode = 7;
                if (historyIndex < 0) {
                    // Returning from the filter screen 16 skips the subscription change but still
                    // sends the page request.
                    if (prev.screenId != 16) {
                        sendInstrumentSubscription(-2);
                    }
                    sendNextPage();
                    showDataWait();
                }
                setItemText(next, "l_fh", formatTemplate(beginDate, endDate, ctFlag));
                break;
            case 16:
                // the filter form shows the date range of the list it was opened from
                switch (defaultAction) {
                    case 15:
                        setText(next, "bd", beginDate);
                        setText(next, "ed", endDate);
                        setChecked(next, "ct", ctFlag);
                        break;
                    case 17:
                        setText(next, "bd", bdDate);
                        setText(next, "ed", edDate);
                        setChecked(next, "ct", ctFlagF);
                        break;
                    case 22:
                        setText(next, "bd", bdDate2);
                        setText(next, "ed", edDate2);
                        setChecked(next, "ct", ctFlag2);
                        break;
                    case 23:
                        setText(next, "bd", archiveFromDate);
                        setText(next, "ed", archiveToDate);
                        setChecked(next, "ct", archiveIncludeClosed);
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                commandCode = 4;
                if (transferIndex < 0) {
                    // Returning from the filter screen 16 skips the subscription change.
                    if (prev.screenId != 16) {
                        sendInstrumentSubscription(-2);
                    }
                    sendTransfer(false);
                    showDataWait();
                }
                setItemText(next, "l_f", formatTemplate(bdDate, edDate, ctFlagF));
                break;
            case 18:
                applyFormStyle(next,
                        "l_i,1,l_v,3,l_s,2,l_opv,4,l_clv,5,l_prv,8,l_prpv,14,l_swv,7,l_dtov,10,l_tmov,9,l_dtcv,12,l_tmcv,11,l_obv,13,l_pnv,0");
                break;
            case 19:
                commandCode = 6;
                if (sessionIndex < 0) {
                    setAllSelected(true);
                    sendInstrumentSubscription(-1);
                    startSession();
                    showDataWait();
                }
                break;
            case 20:
                applyColumnLayout(next,
                        "l_i,1,l_v,3,l_s,2,l_opv,4,l_slv,7,l_tpv,8,l_dtv,5,l_tmv,6,l_stv,11,l_pnv,0,l_dov,9,l_tmdov,10,l_apv,12,l_ngv,13");
                break;
            case 21:
                fillEditForm(next);
                break;
            case 22:
                commandCode = 8;
                if (editingOrder < 0) {
                    if (prev.screenId != 16) {
                        // The subscription change is skipped when coming back from the filter
                        // screen 16.
                        sendInstrumentSubscription(-2);
                    }
                    sendLoginRequest();
                    showDataWait();
                    startTimer((byte) 5);
                }
                setItemText(next, "l_f", formatTemplate(bdDate2, edDate2, ctFlag2));
                break;
            case 23:
                commandCode = 9;
                // The request goes out only while awaitingReply2 is false.
                if (!awaitingReply2) {
                    if (prev.screenId != 16) {
                        // The subscription change is skipped when coming back from the filter
                        // screen 16.
                        sendInstrumentSubscription(-2);
                    }
                    sendPasswordChange();
                    showDataWait();
                    startTimer((byte) 4);
                }
                setItemText(next, "l_f", formatTemplate(archiveFromDate, archiveToDate, archiveIncludeClosed));
                setHidden(next, "l_com,l_comv", commentFlag);
                break;
            case 26:
                buildList((OptionSelector) next.findWidgetByName("ls_me"));
                buildMenu(next);
                break;
            case 27:
                // extraInfo must not be null. When it is empty, the l_u label goes through
                // setHidden instead of showing empty text.
                if (extraInfo.length() > 0) {
                    setItemText(next, "l_u", extraInfo);
                } else {
                    setHidden(next, "l_u", false);
                }
                setItemText(next, "l_i", infoText);
                break;
            case 28:
                commandCode = 5;
                if (bankCount < 0) {
                    sendInstrumentSubscription(-2);
                    sendCredentials();
                    showDataWait();
                }
                break;
            case 29:
                commandCode = 1;
                // Each of the three requests is gated by its own flag, so returning to this screen
                // sends only those whose flag is still unset. busy is set before the data request
                // and cleared when the chart screens are left.
                if (!autoSend) {
                    sendClearRequest();
                }
                if (!sessionStarted) {
                    startSession();
                }
                if (!dataReady) {
                    busy = true;
                    sendOrder(9, 250, 0.0);
                    sendInstrumentSubscription(currentIndex);
                    showDataWait();
                }
                buildIndicatorLabel(next);
                break;
            case 30:
                setOptionIndex(next, "lst_t_g", timeGroup);
                setOptionIndex(next, "lst_sc", scale);
                saveSelection((OptionSelector) next.findWidgetByName("lst_i"));
                setOptionIndex(next, "lst_i", findSelectedIndex(findInstrumentIndex(currentIndex)));
                setChecked(next, "chk_op", checkOpenFlag);
                break;
            // Screens 31–66 edit the indicator in slot currentSlotId. Each copies its fields from
            // the parallel ChartState arrays at that index, so the slot must be valid in all of
            // them.
            case 31:
                setText(next, "e_l_adx", String.valueOf(ChartState.typeCodes[currentSlotId]));
                break;
            case 32:
                // Option lists take a byte index, so the type code is narrowed here.
                setOptionIndex(next, "ls_tp", (byte) ChartState.typeCodes[currentSlotId]);
                setText(next, "e_n_bar", String.valueOf(ChartState.valuesA[currentSlotId]));
                setText(next, "e_otst", formatWhole(ChartState.valuesB[currentSlotId]));
                break;
            case 33:
                setText(next, "lc", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "lbc", String.valueOf(ChartState.valuesB[currentSlotId]));
                setText(next, "ubc", String.valueOf(ChartState.valuesC[currentSlotId]));
                break;
            case 35:
                setText(next, "e_l_ma", String.valueOf(ChartState.typeCodes[currentSlotId]));
                break;
            case 36:
                setText(next, "e_l_ema", String.valueOf(ChartState.typeCodes[currentSlotId]));
                break;
            case 37:
                setText(next, "e_l1", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_l2", String.valueOf(ChartState.valuesA[currentSlotId]));
                setText(next, "e_l3", String.valueOf(ChartState.valuesD[currentSlotId]));
                break;
            case 38:
                setText(next, "e_af", formatWhole(ChartState.valuesB[currentSlotId]));
                break;
            case 39:
                setText(next, "e_l_r", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_l_str", String.valueOf(ChartState.valuesA[currentSlotId]));
                setText(next, "e_u_str", String.valueOf(ChartState.valuesD[currentSlotId]));
                break;
            case 40:
                setText(next, "e_l_r", String.valueOf(ChartState.typeCodes[currentSlotId]));
                break;
            case 41:
                setText(next, "e_n", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_s", String.valueOf(ChartState.valuesA[currentSlotId]));
                setText(next, "e_v", String.valueOf(ChartState.valuesD[currentSlotId]));
                setText(next, "e_w", String.valueOf(ChartState.valuesE[currentSlotId]));
                break;
            case 42:
                setText(next, "e_n", String.valueOf(ChartState.typeCodes[currentSlotId]));
                break;
            case 45: {
                setText(next, "e_ln", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_ml", formatWhole(ChartState.valuesB[currentSlotId]));
                setText(next, "e_hl", String.valueOf(ChartState.valuesA[currentSlotId]));
                setOptionIndex(next, "ls_clrP", (byte) ChartState.valuesD[currentSlotId]);
                setOptionIndex(next, "ls_clrM", (byte) ChartState.valuesE[currentSlotId]);
                break;
            }
            case 47:
                setText(next, "e_l_atr", String.valueOf(ChartState.typeCodes[currentSlotId]));
                break;
            case 49:
                setText(next, "e_fst", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_slw", String.valueOf(ChartState.valuesA[currentSlotId]));
                break;
            case 50:
                setText(next, "e_ln", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_tb", String.valueOf(ChartState.valuesA[currentSlotId]));
                setText(next, "e_lb", String.valueOf(ChartState.valuesD[currentSlotId]));
                break;
            case 51:
                setText(next, "e_ln", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_ovb", formatWhole(ChartState.valuesB[currentSlotId]));
                setText(next, "e_ovs", formatWhole(ChartState.valuesC[currentSlotId]));
                break;
            case 52:
            case 53:
            case 60:
            case 65:
                setText(next, "e_ln", String.valueOf(ChartState.typeCodes[currentSlotId]));
                break;
            case 54:
                setText(next, "e_xl1", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_xl2", String.valueOf(ChartState.valuesA[currentSlotId]));
                break;
            case 56:
                setText(next, "e_tsp", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_ksp", String.valueOf(ChartState.valuesA[currentSlotId]));
                setText(next, "e_ssp", String.valueOf(ChartState.valuesD[currentSlotId]));
                break;
            case 57:
                setText(next, "e_ln", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_dis", String.valueOf(ChartState.valuesA[currentSlotId]));
                break;
            case 59:
                setText(next, "e_ln", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_upp", formatWhole(ChartState.valuesB[currentSlotId]));
                setText(next, "e_dnp", formatWhole(ChartState.valuesC[currentSlotId]));
                break;
            case 61:
                setText(next, "e_str", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_ln", String.valueOf(ChartState.valuesA[currentSlotId]));
                break;
            case 62:
            case 63:
                setText(next, "e_p", String.valueOf(ChartState.typeCodes[currentSlotId]));
                break;
            case 64:
                setText(next, "e_al", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_tl", String.valueOf(ChartState.valuesA[currentSlotId]));
                break;
            case 66:
                setText(next, "e_a1l", String.valueOf(ChartState.typeCodes[currentSlotId]));
                setText(next, "e_a2l", String.valueOf(ChartState.valuesA[currentSlotId]));
                setText(next, "e_a3l", String.valueOf(ChartState.valuesD[currentSlotId]));
                break;
            case 69:
                commandCode = 10;
                // Returning from 70 or 71 keeps the current subscription.
                if (prev.screenId != 70 && prev.screenId != 71) {
                    sendInstrumentSubscription(-2);
                }
                break;
            case 70: {
                byte idx = findInstrumentIndex(currentIndex);
                // If the current instrument is not in the list, the first instrument is used.
                if (idx < 0) {
                    idx = 0;
                }
                saveSelection((OptionSelector) next.findWidgetByName("lst_i"));
                setOptionIndex(next, "lst_i", findSelectedIndex(idx));
                // These two option lists restart at their first entry on every visit.
                setOptionIndex(next, "ls_lh", (byte) 0);
                setOptionIndex(next, "ls_wnd", (byte) 0);
                showPrice(idx, next);
                break;
            }
            case 71:
                // There are exactly eight type checkboxes, chk_t0 to chk_t7, so typeFlags needs at
                // least eight entries.
                for (int index = 0; index < 8; index++) {
                    setChecked(next, "chk_t" + index, typeFlags[index]);
                }
                break;
            case 73:
                commandCode = 11;
                // Coming back from another chat screen restores the stored mode and title without
                // touching the room. Any other entry resets the chat and requests room 0.
                if (prev.screenId >= 73 && prev.screenId <= 76) {
                    applyChatMode(next, chatMode);
                    updateChatTitle(0);
                    break;
                }
                resetChat(true);
                resetMessages();
                applyChatMode(next, true);
                sendInstrumentSubscription(-2);
                sendRoomChange(0);
                break;
            case 75: {
                final CanvasItem label2 = next.findWidgetByName("l_bk2");
                final TradeTable table2 = (TradeTable) next.findWidgetByName("t_u_ch");
                // The table gives up the label's height, less its spacing, plus 5 pixels. relayout
                // then repositions the widgets.
                table2.setHeight(table2.getHeight() - label2.getHeight() + label2.spacing - 5);
                next.relayout();
                break;
            }
            case 76: {
                final CanvasItem label3 = next.findWidgetByName("l_bk2");
                final TradeTable table3 = (TradeTable) next.findWidgetByName("t_u_ch");
                // the room table grows with the room count but never past the free space
                final int preferred = 4 + roomNames.length * table3.getRowHeight(0);
                final int avail = table3.getHeight() - label3.getHeight() + label3.spacing - 5;
                table3.setHeight(preferred > avail ? avail : preferred);
                next.relayout();
                break;
            }
            case 79:
                applyStyles(next,
                        "l_i,1,l_v,3,l_s,2,l_prv,4,l_mprv,5,l_cprv,6,l_dtsv,13,l_tmsv,14,l_dtdv,15,l_tmdv,16,l_tv,9,l_stv,10,l_pnv,12,l_stpv,7,l_lmtv,8,l_prichv,11,l_bprv,18,l_sprv,17,l_grnv,19,l_dov,20,l_tmdo,21,l_trv,22,l_znv,0");
                break;
            case 80:
                commandCode = 12;
                break;
            case 81:
                updateEntryTime(next, 1);
                updateClearState(next);
                break;
            case 82:
                // Screens 82–85 fill nothing while no series is selected.
                if (ChartState.series != null) {
                    setText(next, "e_pr1", ChartState.series.getParam(1));
                    updateClearState(next);
                }
                break;
            case 83:
                if (ChartState.series != null) {
                    // Series ids start at 1, so id n names instrumentNames[n - 1], and an id of 0
                    // would index out of bounds. header must be set for these screens.
                    next.header.setText(instrumentNames[ChartState.series.getId() - 1]);
                    if (ChartState.series.isEnabled()) {
                        updateChannelFlag(next);
                    } else {
                        setHidden(next, "ch_f", false);
                    }
                    // On this screen only series 14 uses the ch_el checkbox.
                    if (ChartState.series.getId() == 14) {
                        setChecked(next, "ch_el", ChartState.series.flagOn);
                    } else {
                        setHidden(next, "ch_el", false);
                    }
                    updateEntryPrice(next, 1);
                    updateEntryPrice(next, 2);
                    updateClearState(next);
                }
                break;
            case 84:
                if (ChartState.series != null) {
                    next.header.setText(instrumentNames[ChartState.series.getId() - 1]);
                    updateEntryPrice(next, 1);
                    updateEntryPrice(next, 2);
                    updateEntryPrice(next, 3);
                    updateClearState(next);
                    // Series 13 and 15 use ch_el and pass ch_f to setHidden; the others do the
                    // reverse.
                    if (ChartState.series.getId() == 13 || ChartState.series.getId() == 15) {
                        setHidden(next, "ch_f", false);
                        setChecked(next, "ch_el", ChartState.series.flagOn);
                    } else {
                        updateChannelFlag(next);
                        setHidden(next, "ch_el", false);
                    }
                }
                break;
            case 85:
                if (ChartState.series != null) {
                    next.header.setText(instrumentNames[ChartState.series.getId() - 1]);
                    updateEntryPrice(next, 1);
                    updateEntryPrice(next, 2);
                    updateClearState(next);
                    setSelectedIndex(next, ChartState.series.valueSet);
                    // Series 12 uses ch_el and passes ch_sp and rows 7–10 to setHidden. Series 8
                    // and 10 use both checkboxes, and the rest pass both to setHidden.
                    if (ChartState.series.getId() == 12) {
                        setChecked(next, "ch_el", ChartState.series.flagOn);
                        setHidden(next, "ch_sp,l_l7,e_l7,l_l8,e_l8,l_l9,e_l9,,l_l10,e_l10", false);
                    } else if (ChartState.series.getId() == 8 || ChartState.series.getId() == 10) {
                        setChecked(next, "ch_el", ChartState.series.flagOn);
                        setChecked(next, "ch_sp", ChartState.series.flagOff);
                    } else {
                        setHidden(next, "ch_el,ch_sp", false);
                    }
                    // Only series 10 and 12 have a third point. The break skips passing its fields
                    // to setHidden.
                    if (ChartState.series.getId() == 10 || ChartState.series.getId() == 12) {
                        updateEntryPrice(next, 3);
                        break;
                    }
                    setHidden(next, "l_p3,l_pr3,e_pr3,l_d3,e_dt3,l_t3,e_tm3", false);
                }
                break;
            default:
                break;
        }
    }
}
