import java.util.Timer;
import javax.microedition.lcdui.Canvas;

// The actions performed on one specific form: handling what the user
// types and which button is pressed.

public final class FormController extends Canvas {

	public int formKind;
	public static int refreshInterval = 1000;
	public static int highlightColor = 9618687;
	public static int noValue = Integer.MIN_VALUE;
	public static int margin = 2;
	public static int screenWidth;
	public static int screenHeight;
	public static int scrollOffset;
	public static int selectedIndex = -1;
	public static int cursorX;
	public static int cursorY;
	public static int focusIndex;
	public static int firstRangeStart = 0;
	public static int firstRangeEnd = 3;
	public static int secondRangeStart = 0;
	public static int secondRangeEnd = 4;
	public static int thirdRangeStart = 0;
	public static int thirdRangeEnd = 4;
	public static boolean connected;
	public static byte[] receiveBuffer;
	public static double[] doubleArrayA;
	public static int[] quoteTimes;
	public static byte[] quoteDirections;
	public static int[] volumes;
	public static short[] spreads;
	public static byte[] activeFlags;
	public static boolean[] instrumentVisible;
	public static Timer refreshTimer;
	public static String bdDate2;
	public static String edDate2;
	public static String archiveFromDate;
	public static String archiveToDate;
	public static Application application;

	public static String scriptText;
	public static byte[][] byteMatrixD;
	public static short[] columnIndexes;

	public static double[] amounts;
	public static double[] balanceRates;
	public static byte[] balanceKinds;
	public static byte[] balanceFlags;
	public static int indexG;
	public static int indexH;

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
	public static byte[] accountFlags;

	public static boolean awaitingReply2;
	public static String pendingMessage;

	public static int indexL;
	public static int currentPage;

	public static int editingOrder;

	public static void fillEditForm(FormController form) {
		if (indexH < 0 || indexH >= indexG) {
			return;
		}

		setItemText(form, "", getLabel(form, "") + getOrderField(0) + ".");
		setItemText(form, "", getLabel(form, "") + getOrderField(1) + ".");

		boolean isTrailing = (balanceKinds[indexH] & 1) != 0;
		setChecked(form, "chk_trail_o", isTrailing);
		if (isTrailing) {
			setText(form, "", formatWhole(balanceRates[indexH]));
		} else {
			setText(form, "", formatPadded(balanceRates[indexH], balanceFlags[indexH]));
		}

		boolean isOneClick = (balanceKinds[indexH] & 2) != 0;
		setChecked(form, "", isOneClick);
		setText(form, "", getCurrentField(7, isOneClick ? 1 : 0));

		setText(form, "", getOrderField(8));
		setText(form, "", getOrderField(13));

		boolean isActivation = (balanceKinds[indexH] & 8) != 0;
		setChecked(form, "chk_active", isActivation);
		setText(form, "e_actprice", getOrderField(12));

		String activeTime = getOrderField(9);
		boolean hasTime = activeTime.length() > 0;
		setChecked(form, "", hasTime);

		setText(form, "e_actdate", hasTime ? activeTime : currentDate());
		setText(form, "e_acttime", hasTime ? getOrderField(10) : currentTime());
	}

	private static void sendOrderRequest(FormController form) {
		String[] fields = new String[9];

		fields[0] = scriptText = getOrderField(0);
		fields[1] = getTextValue(form, "");
		fields[2] = getTextValue(form, "");
		if (fields[2].length() < 1) {
			fields[2] = "0";
		}
		fields[3] = getTextValue(form, "");
		if (fields[3].length() < 1) {
			fields[3] = "0";
		}

		if (getCheckState(form, "") != 1) {
			fields[4] = "";
		} else {
			fields[4] = new StringBuffer()
				.append(getTextValue(form, "e_actdate")).append(" ")
				.append(getTextValue(form, "e_acttime")).append(":00")
				.toString();
		}

		int flags = 0;
		if (getCheckState(form, "chk_trail_o") == 1) {
			flags |= 1;
		}
		if (getCheckState(form, "") == 1) {
			flags |= 2;
		}
		fields[5] = Integer.toString(flags);

		boolean isActive = getCheckState(form, "chk_active") != 0;
		fields[6] = isActive ? "1" : "0";
		fields[7] = getTextValue(form, "");
		fields[8] = isActive ? "0" : getTextValue(form, "e_actprice");

		int messageSize = 17;
		for (int i = 0; i < 9; i++) {
			messageSize += fields[i].length();
		}

		int packetTag = PacketWriter.create(8585224, messageSize);
		PacketWriter.writeCount(9, packetTag);

		for (int i = 0; i < 9; i++) {
			PacketWriter.writeString(fields[i], packetTag);
		}
		PacketWriter.send(packetTag);
	}

	// Codes up to 90 map to ASCII from the space on, higher codes to Cyrillic letters.
	public static char decodeChar(byte code) {
		int value = code & 0xFF;
		if (value < 0 || value >= 91) {
			if (value > 90) {
				return (char) (1040 + value - 91);
			}
			return ' ';
		}
		return (char) (32 + value);
	}

	public static String decodeString(byte[] characters, int start) {
		StringBuffer sb = new StringBuffer();
		for (int count = characters.length; start < count && characters[start] != -1; ++start) {
			sb.append(decodeChar(characters[start]));
		}
		return sb.toString();
	}

	public static void sendLoginRequest() {
		int packetTag = PacketWriter.create(8192008, 28 + bdDate2.length() + edDate2.length());
		PacketWriter.writeCount(2, packetTag);
		PacketWriter.writeString(new StringBuffer().append(bdDate2).append("").toString(), packetTag);
		PacketWriter.writeString(new StringBuffer().append(edDate2).append("").toString(), packetTag);
		PacketWriter.send(packetTag);
	}

	public static void handleLoginReply(byte[] packet) {
		parseRecords(packet, (byte) 22, 12, "");
		Draw.refresh();
	}

	public static void sendNextPage() {
		String pageNumber = Integer.toString(indexL + 1);
		int tag = PacketWriter.create(1376264, 11 + pageNumber.length());
		PacketWriter.writeCount(2, tag);
		PacketWriter.writeString("1", tag);
		PacketWriter.writeString(pageNumber, tag);
		PacketWriter.send(tag);
	}

	public static void handleSessionReply(byte[] packet) {
		parseRecords(packet, (byte) 25, 6, "");
	}

	private static short currentSlot;
	public static short[] fieldCodes;
	public static byte[] byteArrayK;
	public static int[] blockOffsets;

	public static void sendBlockRequest() {
		String offsetText = Integer.toString(
				PacketWriter.readInt(byteArrayK, -5 + blockOffsets[2 * currentPage]));
		int packetTag = PacketWriter.create(1441800, 9 + offsetText.length());
		PacketWriter.writeCount(1, packetTag);
		PacketWriter.writeString(offsetText, packetTag);
		PacketWriter.send(packetTag);
	}

	public static void sendTransfer(String array, boolean isInbound) {
		int number = parseIntOr(array, 0);
		if (number > 0) {
			pendingMessage = array;
			resetPending();

			int code = isInbound ? 3014664 : 3080200;
			int packetTag = PacketWriter.create(code, 9 + array.length());
			PacketWriter.writeCount(1, packetTag);
			PacketWriter.writeString(array, packetTag);
			PacketWriter.send(packetTag);

			String title = isInbound
					? "\u0417\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0437\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0435"
					: "\u0417\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u0430\u043d\u0438\u0435";
			createDialog(title, "\u0416\u0434\u0438\u0442\u0435 \u043e\u0442\u0432\u0435\u0442\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", "", "", (byte) -1);
		} else {
			pendingMessage = "";
			createDialog("", "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0432\u0435\u0441\u0442\u0438 \u0447\u0438\u0441\u043b\u043e.", "", "", (byte) -1);
		}
	}

	public static void sendWithdrawal(String value) {
		int amount = parseIntOr(value, 0);
		if (amount > 0) {
			pendingMessage = value;
			int packetTag = PacketWriter.create(197263368, 9 + value.length());
			PacketWriter.writeCount(1, packetTag);
			PacketWriter.writeString(value, packetTag);
			PacketWriter.send(packetTag);
			createDialog("\u0417\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0441\u043f\u0438\u0441\u0430\u043d\u0438\u0435", "\u0416\u0434\u0438\u0442\u0435 \u043e\u0442\u0432\u0435\u0442\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", "", "", (byte) -1);
		} else {
			pendingMessage = "";
			createDialog("", "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0432\u0435\u0441\u0442\u0438 \u0447\u0438\u0441\u043b\u043e.", "", "", (byte) -1);
		}
	}

	public static void sendPing() {
		int packetTag = PacketWriter.create(7667720, 8);
		PacketWriter.writeCount(0, packetTag);
		PacketWriter.send(packetTag);
	}

	public static void sendPasswordChange() {
		int packetTag = PacketWriter.create(8716296, 28 + archiveFromDate.length() + archiveToDate.length());
		PacketWriter.writeCount(2, packetTag);
		PacketWriter.writeString(new StringBuffer().append(archiveFromDate).append("").toString(), packetTag);
		PacketWriter.writeString(new StringBuffer().append(archiveToDate).append("").toString(), packetTag);
		PacketWriter.send(packetTag);
	}

	public static void removeOrder() {
		if (scriptText.compareTo(getOrderField(0)) == 0) {
			for (int j = indexH; j < indexG - 1; j++) {
				byteMatrixD[j] = byteMatrixD[j + 1];
				amounts[j] = amounts[j + 1];
				balanceRates[j] = balanceRates[j + 1];
				balanceKinds[j] = balanceKinds[j + 1];
				balanceFlags[j] = balanceFlags[j + 1];
			}

			System.arraycopy(columnIndexes, (indexH + 1) * 14, columnIndexes,
					indexH * 14, columnIndexes.length - (indexH + 1) * 14);
			indexG--;
		}

		scriptText = "";
	}

	public static void saveOrderEdit() {
		FormController form = Draw.findForm(21);
		if (form == null || scriptText.compareTo(getOrderField(0)) != 0) {
			scriptText = "";
			return;
		}

		String[] fields = new String[14];
		for (int i = 0; i < 14; i++) {
			fields[i] = getOrderField(i);
		}

		balanceRates[indexH] = parseDoubleOr(getTextValue(form, ""), balanceRates[indexH]);

		fields[7] = getTextValue(form, "");
		fields[8] = getTextValue(form, "");
		fields[13] = getTextValue(form, "");

		if (getCheckState(form, "chk_trail_o") == 1) {
			balanceKinds[indexH] = 1;
			amounts[indexH] = 0;
		} else {
			balanceKinds[indexH] = 0;
			fields[4] = formatWhole(balanceRates[indexH]);
		}

		if (getCheckState(form, "") == 1) {
			balanceKinds[indexH] |= 2;
			fields[7] = new StringBuffer().append("").append(fields[7]).toString();
		}

		if (getCheckState(form, "chk_active") == 1) {
			balanceKinds[indexH] |= 8;
		} else {
			fields[12] = getTextValue(form, "e_actprice");
		}

		if (getCheckState(form, "") == 1) {
			fields[9] = getTextValue(form, "e_actdate");
			fields[10] = getTextValue(form, "e_acttime");
		}

		int messageSize = 1;
		for (int i = 0; i < 14; i++) {
			messageSize += i == 4 ? 11 : fields[i].length() + 1;
		}

		byteMatrixD[indexH] = new byte[messageSize];
		for (int i = 0; i < 14; i++) {
			writeFixed(byteMatrixD[indexH], columnIndexes, i + indexH * 14, fields[i], i == 4 ? 10 : 0, i != 13);
		}

		recalcOrders(true);
		scriptText = "";
	}

	public static void cancelOrder() {
		if (indexH < 0 || indexH >= indexG) {
			createDialog("", "\u041d\u0435 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u0437\u0430\u044f\u0432\u043a\u0430 \u043f\u043e \u0437\u0430\u0434\u0430\u043d. \u0446\u0435\u043d\u0435", "", "", (byte) -1);
		} else {
			String message = "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u043e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0417\u0430\u044f\u0432\u043a\u0443 \u043f\u043e \u0437\u0430\u0434\u0430\u043d\u043d\u043e\u0439 \u0446\u0435\u043d\u0435 \u2116 %1? \u0412\u0430\u043b\u044e\u0442\u0430: %2. \u0426\u0435\u043d\u0430 \u0437\u0430\u044f\u0432\u043a\u0438: %3.";

			message = replaceFirst(message, "%1", scriptText = getOrderField(0));
			message = replaceFirst(message, "%2", getOrderField(1));
			message = replaceFirst(message, "%3", getOrderField(4));

			createDialog("\u041e\u0442\u043c\u0435\u043d\u0430 \u0437\u0430\u044f\u0432\u043a\u0438", message, "", "", (byte) 8);
		}
	}

	public static void resetPending() {
		awaitingReply2 = false;
		bankTexts = null;
		bankOffsets = null;
		refreshTimer.cancel();
	}

	public static byte[][] bankTexts;
	public static short[] bankOffsets;
	public static boolean commentFlag;

	public static void handleLabelsReply(byte[] packet) {
		if (bankTexts == null) {
			bankTexts = new byte[2][];
			String labelList = "\u0421\u0447\u0435\u0442,\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0439 \u0431\u0430\u043b\u0430\u043d\u0441,\u0417\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u043e,\u0421\u043f\u0438\u0441\u0430\u043d\u0438\u0435,\u041e\u0432\u0435\u0440\u043d\u0430\u0439\u0442,\u041a\u043e\u043c\u0438\u0441\u0441\u0438\u044f,\u041f\u0440\u0438\u0431./\u0443\u0431. (\u0437\u0430\u043a\u0440. \u0441\u0434-\u043a\u0438),\u041f\u0440\u0438\u0431./\u0423\u0431. (\u0432%),\u0411\u0430\u043b\u0430\u043d\u0441,\u041f\u0440\u0438\u0431./\u0443\u0431. (\u043e\u0442\u043a\u0440. \u0441\u0434-\u043a\u0438),\u0422\u0435\u043a\u0443\u0449\u0438\u0439 \u0411\u0430\u043b\u0430\u043d\u0441,\u0417\u0430\u0440\u0435\u0437\u0435\u0440\u0432-\u0435 \u0441\u0440\u0435\u0434\u0441\u0442\u0432\u0430,\u0421\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0435 \u0441\u0440\u0435\u0434\u0441\u0442\u0432\u0430";
			bankTexts[0] = new byte[labelList.length() + 1];
			bankOffsets = new short[26];
			writeSeparated(bankTexts[0], bankOffsets, 0, labelList, ',');
		}

		commentFlag = false;
		parseRecords(packet, (byte) 23, 13, "");

		FormController form = Draw.findForm(23);
		if (form != null) {
			applyLabelColors(form, "");
			Draw.refresh();
		}
	}

	public static void applyLabelColors(FormController form, String pairs) {
		String[] parts = splitString(pairs, ',');
		for (int i = 0; i < parts.length; i += 2) {
			setItemText(form, parts[i], decodeString(bankTexts[1], bankOffsets[13 + parseIntOr(parts[i + 1], 0)]));
		}

		// A leading minus picks the negative colour, anything else the positive one.
		Widget label = form.findWidgetByName("");
		int color = 3 + (bankTexts[1][bankOffsets[19]] == BitmapFont.toGlyphIndex('-') ? -16777088 : 8388736);

		if (label != null) {
			label.selectedFontSize = color;
			label.fontSize = color;
		}

		label = form.findWidgetByName("");
		color = 3 + (bankTexts[1][bankOffsets[20]] == BitmapFont.toGlyphIndex('-') ? -16777088 : 8388736);

		if (label != null) {
			label.selectedFontSize = color;
			label.fontSize = color;
		}

		label = form.findWidgetByName("l_propv");
		color = 3 + (bankTexts[1][bankOffsets[22]] == BitmapFont.toGlyphIndex('-') ? -16777088 : 8388736);

		if (label != null) {
			label.selectedFontSize = color;
			label.fontSize = color;
		}
	}

	public static void clearFieldLists() {
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < accountNames[row].length; col++) {
				String[] r0 = accountNames[row];
				String[] r1 = accountBanks[row];
				String[] r2 = accountNumbers[row];
				String[] r3 = accountCards[row];
				String[] r4 = accountCodes[row];
				String[] r5 = accountTaxes[row];
				String[] r6 = accountStates[row];
				String[] r7 = accountDates[row];
				String[] r8 = accountAmounts[row];

				accountNotes[row][col] = "";
				r8[col] = "";
				r7[col] = "";
				r6[col] = "";
				r5[col] = "";
				r4[col] = "";
				r3[col] = "";
				r2[col] = "";
				r1[col] = "";
				r0[col] = "";
			}
		}
	}

	public static void resetOrders() {
		editingOrder = -1;
		refreshTimer.cancel();

		accountNames = null;
		accountBanks = null;
		accountNumbers = null;
		accountCards = null;
		accountCodes = null;
		accountTaxes = null;
		accountStates = null;
		accountDates = null;
		accountAmounts = null;
		accountNotes = null;
		accountFlags = null;
	}

	public static void recalcOrders(boolean force) {
		for (int i = 0; i < indexG; i++) {
			byte idx = balanceFlags[i];

			if (activeFlags[idx] == 0 && !force) {
				continue;
			}
			if ((balanceKinds[i] & 1) != 1) {
				continue;
			}

			boolean spreadApplied = (balanceKinds[i] & 4) == 0;
			double value = spreadApplied
					? volumes[idx] * doubleArrayA[idx]
					: (volumes[idx] + spreads[idx]) * doubleArrayA[idx];

			int scaled = (int) roundToDecimals(10000.0 * value, 0);

			amounts[i] = clampPrice(amounts[i], idx, spreadApplied,
					(int) balanceRates[i], scaled, 10000);

			writeFixed(byteMatrixD[i], columnIndexes, 4 + 14 * i,
					new StringBuffer().append("").append(formatPadded(amounts[i], idx)).toString(), 10, false);
		}

		FormController form = Draw.findForm(20);
		if (form != null) {
			applyColumnLayout(form, "");
		}
	}

	public static String getOrderField(int field) {
		return getOrderValue(field, indexH);
	}

	public static String getOrderValue(int field, int index) {
		if (index < 0 || index >= indexG) {
			return "";
		}
		return decodeString(byteMatrixD[index], columnIndexes[field + index * 14]);
	}

	public static String getCurrentField(int field, int start) {
		return decodeString(byteMatrixD[indexH], start + columnIndexes[field + indexH * 14]);
	}
}
