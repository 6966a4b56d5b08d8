import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;

public final class FormController extends Canvas {
    public static String version = "mf.3.32_432x240";
    public byte screenId = -1;
    public int top;
    public int formWidth;
    public int formHeight;
    public static int margin = parseIntOr("18", 18);
    private int backColor;
    private int alpha = 255;
    private int[] buffer = null;
    public static int defaultFillColor = 9618687;
    public static int defaultBorder = 2;
    public static int defaultTextColor = Integer.MIN_VALUE;
    public static int defaultBorderColor = Integer.MIN_VALUE;
    public static int titleColor = 4230344;
    public static int titleAlignment = 2;
    public SoftKeyBar softKeyBar = null;
    public static byte homeScreen = 6;
    public static boolean active;
    public static int state;
    public static boolean started;
    public short selectedIndex = -1;
    public int scrollOffset;
    private int frameStyle = 0;
    public static double amount;
    public static byte[] responseData;
    public static FormController activeDialog;
    public byte dialogId = -1;
    public static int userId;
    public static int clientId;
    public static String login;
    public static String password;
    public static String regName;
    public static String regSurname;
    public static String regPhone;
    public static String regEmail;
    public static String regPassword;
    public static String regReferrer;
    public static boolean regNewsletter;
    public static String reportText;
    public static boolean reportAgree;
    public static String appPhone;
    public static String appCity;
    public static String appPassport;
    public static String appIssuedBy;
    public static String appAccount;
    public static String appLastName;
    public static String appFirstName;
    public static String appComment;
    public static String appBirthDate;
    public static String appPartner;
    public static String appCountry;
    public static String appRegion;
    public static String appStreet;
    public static String appHouse;
    public static byte appPaymentType;
    public static byte appPaymentSubtype;
    public static String appEmail;
    public static String appAddress;
    public static String appZip;
    public static boolean appNoPassport;
    public static String appDocument;
    public static String appBank;
    public static String appBik;
    public static String appIssueDate;
    public static String appMiddleName;
    public static String appInn;
    public static String appCurrency;
    public static String appTariff;
    public static final short[] lookupTable;
    /**
     * These are parallel arrays indexed by symbol position. parseSymbols reallocates all of them
     * together at the same length, so an index valid in one is valid in all.
     */
    public static int[] symbolIds;
    public static String[] symbolNames;
    public static double[] symbolValues;
    public static double[] symbolPrices;
    public static int[] symbolParams;
    public static byte[] symbolDigits;
    public static boolean[] symbolActive;
    public static int[] symbolTimes;
    public static short[] symbolFlags;
    public static String[] symbolTitles;
    public static String[] symbolBids;
    public static String[] symbolAsks;
    public static byte[] symbolStates;
    public static byte[] symbolUpCount;
    public static byte[] symbolDownCount;
    public static boolean[] symbolSelected;
    public static boolean[] symbolChanged;
    public static int selectedSymbolId;
    public static boolean hasAccount;
    public static boolean loginPending;
    public static boolean quickMode;
    public static Timer timeoutTimer;
    public static int requestCount;
    public static String dateFrom;
    public static String dateTo;
    public static boolean registered;
    public static boolean[] symbolUpdated;
    public static int pendingSymbolId;

    /** Parses a "yyyy-mm-dd" date; returns null if it is malformed or not a valid date. */
    public static int[] parseDate(String s) {
        // The result is {year, month, day}. s must be non-null.
        int[] date = {0, 0, 0};
        // 45 is '-'. The day part runs to the end of the string, so a third dash makes parseInt
        // fail and yields null.
        int firstDash = s.indexOf(45);
        int secondDash = s.indexOf(45, firstDash + 1);
        if (firstDash >= 0 && secondDash >= 0) {
            try {
                date[0] = Integer.parseInt(s.substring(0, firstDash));
                date[1] = Integer.parseInt(s.substring(firstDash + 1, secondDash));
                date[2] = Integer.parseInt(s.substring(secondDash + 1, s.length()));
            } catch (NumberFormatException e1) {
                return null;
            }
            // Years 1600 to 2500 are accepted. Day 31 is rejected for months 2, 4, 6, 9 and 11,
            // and February 29 is accepted only when the year is divisible by 4.
            if (date[0] >= 1600 && date[0] <= 2500 && date[1] >= 1 && date[1] <= 12 && date[2] >= 1 && date[2] <= 31) {
                if (date[2] == 31 && (date[1] == 2 || date[1] == 4 || date[1] == 6 || date[1] == 9 || date[1] == 11)) {
                    return null;
                }
                if (date[1] == 2) {
                    if (date[2] == 30) {
                        return null;
                    }
                    if (date[2] == 29 && date[0] % 4 != 0) {
                        return null;
                    }
                }
                return date;
            }
            return null;
        }
        return null;
    }

    /**
     * Month and day are zero-padded to two digits (3 becomes "03"). The year is written as is.
     */
    public static String formatDate(int year, int month, int day) {
        String s = new StringBuffer().append(year).append("-").toString();
        if (month < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        String s1 = new StringBuffer().append(s).append(month).append("-").toString();
        if (day < 10) {
            s1 = new StringBuffer().append(s1).append("0").toString();
        }
        return new StringBuffer().append(s1).append(day).toString();
    }

    public static String currentDate() {
        Date date = new Date(System.currentTimeMillis());
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        // Calendar field 1 is YEAR, 2 is MONTH and 5 is DAY_OF_MONTH. MONTH counts from 0, hence
        // the +1.
        return formatDate(instance.get(1), instance.get(2) + 1, instance.get(5));
    }

    /**
     * Both parts are zero-padded, so hours 9 and minutes 5 give "09:05".
     */
    public static String formatTime(int hours, int minutes) {
        String s = "";
        if (hours < 10) {
            s = new StringBuffer().append(s).append("0").toString();
        }
        String s1 = new StringBuffer().append(s).append(hours).append(":").toString();
        if (minutes < 10) {
            s1 = new StringBuffer().append(s1).append("0").toString();
        }
        return new StringBuffer().append(s1).append(minutes).toString();
    }

    public static String currentTime() {
        Date date = new Date(System.currentTimeMillis());
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        // Field 11 is HOUR_OF_DAY on a 24-hour clock and 12 is MINUTE.
        return formatTime(instance.get(11), instance.get(12));
    }

    public static void restartConnection() {
        try {
            // The flags are cleared before connect so the new session starts unauthorized. Errors
            // are swallowed, leaving the flags false.
            Connection.connected = false;
            Connection.authorized = false;
            Connection.connect();
        } catch (Exception e1) {}
    }

    public static synchronized FormController showDialog(String title, String text, String okLabel, String cancelLabel, byte dialogId) {
        // Any open dialog is closed first, so activeDialog always refers to the single visible
        // dialog.
        closeDialog(false);
        TextItem titleItem = null;
        // title, okLabel and cancelLabel must be non-null. An empty title means no title item.
        if (title.length() > 0) {
            titleItem = TextItem.create(title);
        }
        FormController dialog = new FormController(titleItem, 7, 0, 418, -10, null);
        dialog.backColor = 5067357;
        dialog.alpha = 240;
        dialog.screenId = 2;
        if (titleItem != null) {
            titleItem.textColor = titleItem.borderColor = titleColor;
            titleItem.setAlignment(titleAlignment);
            titleItem.setWidth(dialog.getWidth());
        }
        dialog.dialogId = dialogId;
        int textY = 0;
        TextItem item = new TextItem(text, margin, textY);
        item.focusable = false;
        item.textColor = Integer.MIN_VALUE;
        item.borderColor = Integer.MIN_VALUE;
        item.fillColor = Integer.MIN_VALUE;
        item.setAlignment(3);
        item.verticalAlign = 3;
        item.tag = "l_info";
        dialog.addItem(item, (byte) 1);
        item.layout(true, false, 0);
        int buttonY = item.y + item.getHeight() + 5;
        // If both labels are empty a default label is used, so every dialog has at least one
        // button to dismiss it.
        if (okLabel.length() <= 0 && cancelLabel.length() <= 0) {
            okLabel = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c";
        }
        if (okLabel.length() > 0) {
            item = new TextItem(okLabel, margin, buttonY);
            item.focusable = true;
            item.command = 30;
            item.borderColor = -8;
            item.textColor = -8;
            item.focusBorderColor = -9;
            item.focusTextColor = -9;
            item.tag = "l_ok";
            item.setAlignment(3);
            item.verticalAlign = 3;
            item.borderWidth = 1;
            dialog.addItem(item, (byte) 1);
        }
        if (cancelLabel.length() > 0) {
            int offset = 0;
            int buttonWidth = 0;
            if (okLabel.length() > 0) {
                // two buttons share the row, separated by the margin
                buttonWidth = (dialog.getWidth() - 2 * item.getX() - margin) / 2;
                item.setWidth(buttonWidth);
                offset = item.getX() + item.getWidth();
            }
            item = new TextItem(cancelLabel, margin + offset, buttonY);
            item.focusable = true;
            item.command = 31;
            item.borderColor = -8;
            item.textColor = -8;
            item.focusBorderColor = -9;
            item.focusTextColor = -9;
            item.tag = "l_ok";
            item.setAlignment(3);
            item.verticalAlign = 3;
            item.borderWidth = 1;
            dialog.addItem(item, (byte) 1);
            if (okLabel.length() > 0) {
                item.setWidth(buttonWidth);
            }
        }
        // The height is capped at the 240-pixel screen minus the soft key bar and the title.
        int maxHeight = 240 - (dialog.softKeyBar != null ? dialog.softKeyBar.getHeight() : 0);
        if (titleItem != null) {
            maxHeight -= titleItem.getHeight();
        }
        int height = item.y + item.getHeight() + textY + 5 + (titleItem != null ? titleItem.getHeight() : 0);
        dialog.formHeight = height > maxHeight ? maxHeight : height;
        // Half the unused height is added to top to centre the dialog. For example, maxHeight 200
        // and height 100 move it down by 50.
        dialog.top += (maxHeight - dialog.formHeight) / 2;
        dialog.frameStyle = 6;
        App.show(dialog, true);
        // activeDialog is set only after App.show, so the closeDialog call at the start never
        // hides this new dialog.
        activeDialog = dialog;
        return dialog;
    }

    public static void closeDialog(boolean animate) {
        if (activeDialog != null) {
            App.hide(activeDialog, animate);
            activeDialog = null;
        }
    }

    public static boolean closeDialogById(int id, boolean animate) {
        // Matching on dialogId keeps a late close meant for an earlier dialog from closing a newer
        // one.
        if (activeDialog != null && activeDialog.dialogId == id) {
            closeDialog(animate);
            return true;
        }
        return false;
    }

    public static boolean updateDialogText(int id, String text, boolean redraw) {
        if (activeDialog != null && activeDialog.dialogId == id) {
            // Any failure while updating, such as a missing "l_info" item, is ignored. true is
            // still returned because the id matched.
            try {
                TextItem info = (TextItem) activeDialog.findItem("l_info");
                info.setText(text);
                info.layout(true, false, 0);
                if (redraw) {
                    App.redraw();
                }
            } catch (Exception e1) {}
            return true;
        }
        return false;
    }

    public static void onDialogResult(FormController dialog, boolean confirmed) {
        // The dialog is closed before acting on the result, so a follow-up showDialog below is not
        // itself closed.
        closeDialog(false);
        // With no screens left, screen 6 opens whatever the dialog was.
        if (App.getScreenCount() < 1) {
            openScreen((byte) 6);
        } else {
            switch (dialog.dialogId) {
                case 0:
                    openScreen((byte) 0);
                    if (!confirmed) {
                        showDialog("\u0423\u0441\u043f\u0435\u0445", App.buildCode, "Ok", "", (byte) -1);
                    }
                    break;
                case 2:
                    if (!confirmed) {
                        restartConnection();
                    }
                    break;
                case 3:
                case 4:
                    if (quickMode) {
                        openScreen((byte) 29);
                        break;
                    }
                    if (hasAccount) {
                        openScreen((byte) 9);
                        break;
                    }
                    openScreen((byte) 8);
                    break;
                case 5:
                    openScreen(homeScreen);
                    break;
                case 6:
                    if (confirmed) {
                        logout();
                        returnToMain();
                        break;
                    }
                    App.redraw();
                    break;
                case 7:
                    // timeoutTimer must already be set when a dialog with id 7 is answered.
                    timeoutTimer.cancel();
                    if (confirmed) {
                        sendCommand(1013);
                        returnToMain();
                        break;
                    }
                    App.redraw();
                    break;
                case 8:
                    if (confirmed) {
                        clearHistory();
                        returnToMain();
                        break;
                    }
                    App.redraw();
                    break;
                case 9:
                    if (registered) {
                        openScreen(homeScreen);
                        break;
                    }
                    openScreen((byte) 19);
                    break;
                case 11:
                    openScreen((byte) 23);
                    break;
                case 12:
                    openScreen((byte) 23);
                    break;
                case 14:
                    if (App.hasScreen(13)) {
                        openScreen((byte) 12);
                        break;
                    }
                    App.redraw();
                    break;
                case 15:
                    if (confirmed) {
                        selectedSymbolId = pendingSymbolId;
                        openScreen((byte) 8);
                        break;
                    }
                    App.redraw();
                    break;
                case 16:
                    if (confirmed) {
                        selectedSymbolId = pendingSymbolId;
                        openScreen((byte) 29);
                        break;
                    }
                    App.redraw();
                    break;
                case 17:
                    if (confirmed) {
                        openScreen((byte) 12);
                        break;
                    }
                    App.redraw();
                    break;
                case 18:
                    if (confirmed) {
                        openScreen((byte) 17);
                        break;
                    }
                    App.redraw();
                    break;
                case 19:
                    openScreen((byte) 73);
                    startUpdates();
                    break;
                case 20:
                    // The dates are reset only while screen 15 is present. The connection restarts
                    // either way.
                    if (App.hasScreen(15)) {
                        dateFrom = dateTo = currentDate();
                    }
                    restartConnection();
                    break;
                case 21:
                    loginPending = false;
                    setStatusText("");
                    App.redraw();
                    break;
                case 22:
                    loginPending = false;
                    openScreen((byte) 8);
                    break;
                case 25:
                    if (ItemStore.selectedItem != null && confirmed) {
                        ItemStore.items.removeElement(ItemStore.selectedItem);
                        ItemStore.selectedItem = null;
                    }
                    App.redraw();
                    break;
                case 26:
                case 27:
                    if (confirmed) {
                        // Id 26 sends true and 27 sends false. The waiting dialog has only a
                        // cancel-side button and id -1, so its result goes to the default branch.
                        sendConfirmation(dialog.dialogId == 26);
                        showDialog("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u0436\u0434\u0438\u0442\u0435",
                                "\u0416\u0434\u0438\u0442\u0435 \u043e\u0442\u0432\u0435\u0442\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430",
                                "", "\u041d\u0430\u0437\u0430\u0434", (byte) -1);
                    }
                    App.redraw();
                    break;
                default:
                    App.redraw();
                    break;
            }
        }
    }

    public static void sendLogin() {
        // Login, password and version go as fixed 20-byte fields, followed by a 39-byte blank
        // field and then clientId. The field order and widths must match what the server reads.
        int packet = Connection.createPacket(3, 103);
        Connection.writeFixed(login, 20, packet);
        Connection.writeFixed(password, 20, packet);
        Connection.writeFixed(version, 20, packet);
        Connection.writeFixed("", 39, packet);
        Connection.writeInt(clientId, packet);
        Connection.send(packet);
        showDialog("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u0436\u0434\u0438\u0442\u0435",
                "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
                "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", "", (byte) 24);
    }

    public static void sendRegistration() {
        String code = null;
        try {
            // The build code comes from the application descriptor. A null or empty value, or a
            // null midlet, falls back to App.defaultBuildCode. The result is also stored in
            // App.buildCode.
            code = App.getMidlet().getAppProperty("MIDlet-BCode");
        } catch (NullPointerException e1) {}
        if (code == null || code.equals("")) {
            code = App.defaultBuildCode;
        }
        App.buildCode = code;
        // The build code is appended to the referrer after a "|".
        String referrer = new StringBuffer().append(regReferrer).append("|").append(code).toString();
        // The length argument sums the same strings written below, so adding or removing a field
        // means updating it too.
        int packet = Connection.createPacket(65732616,
                16 + regName.length() + regSurname.length() + regPhone.length() + regEmail.length() + regPassword.length() + referrer.length());
        Connection.writeInt(7, packet);
        Connection.writeString(regName, packet);
        Connection.writeString(regSurname, packet);
        Connection.writeString(regPhone, packet);
        Connection.writeString(regEmail, packet);
        Connection.writeString(regPassword, packet);
        Connection.writeString(referrer, packet);
        Connection.writeString(regNewsletter ? "1" : "0", packet);
        Connection.send(packet);
        showDialog("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u0436\u0434\u0438\u0442\u0435",
                "\u0416\u0434\u0438\u0442\u0435 \u043e\u0442\u0432\u0435\u0442\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430",
                "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", "", (byte) -1);
    }

    public static void sendReport(boolean withText) {
        String user = new StringBuffer().append("").append(userId).toString();
        // agree is "0" only when text is sent and reportAgree is false. A report without text
        // sends an empty text and "1".
        String agree = "1";
        String text = "";
        // The timestamp has the form "yyyy-mm-dd hh:mm".
        String timestamp = new StringBuffer().append(currentDate()).append(" ").append(currentTime()).toString();
        if (withText) {
            if (!reportAgree) {
                agree = "0";
            }
            text = reportText;
        }
        // As in the other requests, the length sums the written strings and must track them.
        int packet = Connection.createPacket(66584584, 13 + user.length() + text.length() + agree.length() + version.length() + timestamp.length());
        Connection.writeInt(5, packet);
        Connection.writeString(user, packet);
        Connection.writeString(timestamp, packet);
        Connection.writeString(text, packet);
        Connection.writeString(agree, packet);
        Connection.writeString(version, packet);
        Connection.send(packet);
    }

    public static void sendApplication() {
        String today = currentDate();
        String code = null;
        try {
            code = App.getMidlet().getAppProperty("MIDlet-BCode");
        } catch (NullPointerException e1) {}
        if (code == null || code.equals("")) {
            code = App.defaultBuildCode;
        }
        App.buildCode = code;
        String partner = new StringBuffer().append(appPartner).append("|").append(code).toString();
        String fullName = new StringBuffer().append(appLastName).append(" ").append(appFirstName).append(" ").append(appMiddleName).toString();
        String documentValue = appPaymentType != 1 && appPaymentType != 2 && appPaymentType != 3 ? appDocument : appAccount;
        String paymentCode;
        String paymentValue;
        // Types 0 to 3 map to codes "11" to "15". For type 1, subtype 0 prefixes the account with
        // "R" and any other subtype with "Z". Unknown types send code "10" with an empty value.
        switch (appPaymentType) {
            case 0:
                paymentCode = "11";
                paymentValue = appDocument;
                break;
            case 1:
                if (appPaymentSubtype == 0) {
                    paymentCode = "12";
                    paymentValue = new StringBuffer().append("R").append(appAccount).toString();
                    break;
                }
                paymentCode = "13";
                paymentValue = new StringBuffer().append("Z").append(appAccount).toString();
                break;
            case 2:
                paymentCode = "14";
                paymentValue = appAccount;
                break;
            case 3:
                paymentCode = "15";
                paymentValue = appAccount;
                break;
            default:
                paymentCode = "10";
                paymentValue = "";
                break;
        }
        // Name, document and comment are joined with "\n\r" separators into one summary field.
        String summary = new StringBuffer().append(appLastName).append(" ").append(appFirstName).append(" ").append(appMiddleName).append("\n\r")
                .append(appDocument).append("\n\r").append(appComment).toString();
        // This length is built from the same strings written below, so the two lists must change
        // together. appPassport appears twice because it is written twice: once only when
        // appNoPassport is false, and once always.
        int packet = Connection.createPacket(65667080,
                40 + fullName.length() + appPhone.length() + appEmail.length() + appCity.length() + appAddress.length() + appZip.length() + 1
                + (appNoPassport ? 0 : appPassport.length()) + today.length() + 2 + appBank.length() + appBik.length() + appIssuedBy.length() + paymentValue.length()
                + appIssueDate.length() + summary.length() + appBirthDate.length() + appInn.length() + partner.length() + appCountry.length() + appPassport.length()
                + appRegion.length() + appStreet.length() + appHouse.length() + appFirstName.length() + appMiddleName.length() + appLastName.length() + appCurrency.length()
                + appTariff.length() + 2);
        Connection.writeInt(31, packet);
        Connection.writeString("0", packet);
        Connection.writeString(fullName, packet);
        Connection.writeString(appPhone, packet);
        Connection.writeString(appEmail, packet);
        Connection.writeString(appCity, packet);
        Connection.writeString(appAddress, packet);
        Connection.writeString(appZip, packet);
        Connection.writeString(appNoPassport ? "1" : "0", packet);
        // The first passport field is blank when appNoPassport is set. The later appPassport field
        // is sent unconditionally.
        Connection.writeString(appNoPassport ? "" : appPassport, packet);
        Connection.writeString(today, packet);
        Connection.writeString(paymentCode, packet);
        Connection.writeString(appBank, packet);
        Connection.writeString(appBik, packet);
        Connection.writeString(appIssuedBy, packet);
        Connection.writeString(paymentValue, packet);
        Connection.writeString(appIssueDate, packet);
        Connection.writeString(summary, packet);
        Connection.writeString(appBirthDate, packet);
        Connection.writeString(appInn, packet);
        Connection.writeString(partner, packet);
        Connection.writeString(appCountry, packet);
        Connection.writeString(appPassport, packet);
        Connection.writeString(appRegion, packet);
        Connection.writeString(appStreet, packet);
        Connection.writeString(appHouse, packet);
        Connection.writeString(appFirstName, packet);
        Connection.writeString(appMiddleName, packet);
        Connection.writeString(appLastName, packet);
        Connection.writeString(appCurrency, packet);
        Connection.writeString(appTariff, packet);
        Connection.writeString("10", packet);
        Connection.send(packet);
        showDialog("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u0436\u0434\u0438\u0442\u0435",
                "\u0416\u0434\u0438\u0442\u0435 \u043e\u0442\u0432\u0435\u0442\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430",
                "\u0417\u0430\u043a\u0440\u044b\u0442\u044c", "", (byte) -1);
    }

    public static void sendStatusRequest() {
        Connection.send(Connection.createPacket(4, 0));
    }

    /** Reads the symbol list: a count after a 20-byte header, then 65-byte records. */
    public static void parseSymbols(byte[] bs) {
        int offset = 20;
        int count = Connection.readInt(bs, offset);
        // Each record is 65 bytes and starts at byte 24. Record i's last field is an int at 84 +
        // 65*i, so count records need 23 + 65*count bytes. For example, a 153-byte buffer holds
        // (153 - 23) / 65 = 2 records.
        int available = Math.max(0, (bs.length - offset - 3) / 65);
        // A negative count, or one larger than the buffer holds, is replaced by the number of
        // records that fit, so the reads below stay inside the array.
        if (count < 0 || count > available) {
            count = available;
        }
        symbolIds = new int[count];
        symbolSelected = new boolean[count];
        symbolChanged = new boolean[count];
        symbolUpdated = new boolean[count];
        for (int i = 0; i < symbolUpdated.length; i++) {
            symbolUpdated[i] = false;
        }
        symbolNames = new String[count];
        symbolValues = new double[count];
        symbolPrices = new double[count];
        symbolParams = new int[count];
        symbolDigits = new byte[count];
        symbolActive = new boolean[count];
        symbolTimes = new int[count];
        symbolFlags = new short[count];
        symbolTitles = new String[count];
        symbolStates = new byte[count];
        symbolUpCount = new byte[count];
        symbolDownCount = new byte[count];
        symbolBids = new String[count];
        symbolAsks = new String[count];
        for (int i = 0; i < count; i++) {
            symbolUpCount[i] = 0;
            symbolDownCount[i] = 0;
        }
        // Field offsets within record i, counted from 24 + 65*i: id at 0, a 20-byte name at 4, a
        // double at 24, params at 32, digits at 44 and the active flag at 60.
        for (int i = 0; i < count; i++) {
            symbolIds[i] = Connection.readInt(bs, offset + 4 + i * 65);
            // Names are upper-cased and stripped of spaces so they compare the same regardless of
            // server padding or case.
            symbolNames[i] = Connection.readString(bs, offset + 8 + i * 65, offset + 28 + i * 65).toUpperCase();
            symbolNames[i] = replaceAll(symbolNames[i], " ", "");
            symbolValues[i] = Connection.readDouble(bs, offset + 28 + i * 65);
            symbolParams[i] = Connection.readInt(bs, offset + 36 + i * 65);
            symbolDigits[i] = (byte) Connection.readInt(bs, offset + 48 + i * 65);
            // A symbol counts as active only when its flag int is 0.
            symbolActive[i] = Connection.readInt(bs, offset + 64 + i * 65) == 0;
        }
        // The previous selection is kept if its id is still in the new list; otherwise the first
        // symbol becomes selected.
        int found = 0;
        for (int i = 0; i < symbolIds.length; i++) {
            if (selectedSymbolId == symbolIds[i]) {
                found = 1;
                break;
            }
        }
        if (found == 0) {
            selectedSymbolId = symbolIds[0];
        }
    }

    public static void sendSymbolsRequest() {
        Connection.send(Connection.createPacket(1, 0));
    }
}
