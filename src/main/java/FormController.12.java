import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class FormController extends Canvas {

   private byte selectedIndex = -1;
   public Vector widgets = null;
   public int formId;
   public static int updateInterval = 1000;
   private int[] itemOffsets = null;
   public static int highlightColor = 9618687;
   public static int pendingValue = Integer.MIN_VALUE;
   public static int priceDigits = 2;
   public static int statusCode;
   private static Vector messageQueue;
   public static boolean connected;
   public static long lastActivityTime;
   public static byte currentScreen;
   public boolean layoutPending = false;
   public static double currentPrice;
   public static int selectedRowId;
   public static int editedRowId;
   public static byte[] receiveBuffer;
   public static FormController activeForm;
   public static String statusText;
   public static int[] instrumentIds;
   public static String[] instrumentNames;
   public static double[] pointSizes;
   public static double[] lastPrices;
   public static int[] lotSizes;
   public static int selectedInstrument;
   public static boolean quickMode;
   public static boolean stopAllowed;
   public static boolean orderSent;
   public static int orderCount;
   public static int orderAmount;
   public static boolean buyOrder;
   public static boolean stopEnabled;
   public static boolean limitEnabled;
   public static boolean quickAtMarket;
   public static boolean formAtMarket;
   public static boolean expiryEnabled;
   public static String expiryDate;
   public static String expiryTime;
   public static double formPrice;
   public static double quickPrice;
   public static double limitPrice;
   public static double stopPrice;
   public static String dealMessage;
   public static double quoteBid;
   public static double quoteAsk;
   public static int pendingRequestId;
   public static Timer quoteTimer;
   public static int rowCount;
   public static int selectedRow;
   public static byte[][] rowData;
   public static short[] cellOffsets;
   public static byte[] rowInstruments;
   public static double[] rowTrailingBase;
   public static double[] rowOpenPrices;
   public static double[] rowStops;
   public static double[] rowProfits;
   public static double[] rowActivationTimes;
   public static double[] rowActivationPrices;
   public static byte[] rowFlags;
   public static int[] rowAmounts;
   public static int[] rowIds;
   public static boolean rowsChanged;
   public static String[][] tableCells;
   public static boolean chartWaiting;
   public static boolean rowsLoaded;
   public static final Object lock;
   public static boolean ordersLoaded;
   public static boolean openPending;
   public static boolean openWithDialog;

   public static void sendOrder() {
      byte instrument = findInstrumentIndex(selectedInstrument);
      if (instrument < 0) {
         return;
      }

      int packet = Packet.beginPacket(12, 43);
      Packet.writeInt(selectedInstrument, packet);
      Packet.writeInt(orderAmount / lotSizes[instrument], packet);
      double stop = stopPrice;
      double limit = limitPrice;
      if (!(stop > 0.0) && !(limit > 0.0)) {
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

      Packet.writeDouble(stop, packet);
      Packet.writeDouble(limit, packet);
      int orderType;
      if (buyOrder) {
         orderType = 5;
      } else {
         orderType = 4;
      }

      Packet.writeByte((byte) orderType, packet);
      if (!quickMode && expiryEnabled) {
         Packet.writeDouble(parseDate(expiryDate) + parseTimeFraction(expiryTime), packet);
      } else {
         Packet.writeDouble(35937.0, packet);
      }

      byte flags = 0;
      if (stopEnabled && stopAllowed) {
         flags |= 1;
      }

      if (limitEnabled) {
         flags |= 2;
      }

      Packet.writeByte(flags, packet);
      boolean atMarket;
      double price;
      if (quickMode) {
         atMarket = quickAtMarket;
         price = quickPrice;
      } else {
         atMarket = formAtMarket;
         price = formPrice;
      }

      Packet.writeByte((byte) (atMarket ? 1 : 0), packet);
      Packet.writeDouble(atMarket ? 0.0 : price, packet);
      dealMessage = replaceFirst("Сделка заключена. Вы %1 %2 %3 по цене %4.", "%2", "" + orderAmount);
      dealMessage = replaceFirst(dealMessage, "%3", replaceFirst(instrumentNames[instrument].toUpperCase(), "/", ""));
      quoteBid = 0.0;
      quoteAsk = 0.0;
      orderSent = true;
      orderCount++;
      Packet.endPacket(packet);
   }

   public static void sendPendingCount(int target) {
      if (pendingRequestId > 0) {
         String requestId = Integer.toString(pendingRequestId);
         pendingRequestId = 0;
         int packet = Packet.beginPacketTo(5832712, target, 9 + requestId.length());
         Packet.writeInt(1, packet);
         Packet.writeString(requestId, packet);
         Packet.endPacket(packet);
      }
   }

   public static void sendOrderRequest(boolean confirmed) {
      if (pendingRequestId > 0) {
         String requestId = Integer.toString(pendingRequestId);
         pendingRequestId = 0;
         int packet = Packet.beginPacket(7274504, 15 + requestId.length());
         Packet.writeInt(2, packet);
         Packet.writeString(requestId, packet);
         if (confirmed) {
            Packet.writeString("1", packet);
         } else {
            Packet.writeString("0", packet);
         }

         Packet.endPacket(packet);
         createDialog("Пожалуйста ждите", "...заявка отправлена, ждите...", "", "", (byte) 22);
      }
   }

   public static void onQuoteReceived(String time) {
      quoteTimer.cancel();
      FormController form = Draw.findForm(10);
      if (form != null) {
         setItemText(form, "l_q2_time", time);
         setItemText(form, "l_time", "");
         setHidden(form, "", false);
         setItemText(form, "", "");
         form.relayout();
         Draw.refresh();
      }
   }

   public static void requestQuote(String message) {
      if (quoteTimer != null) {
         quoteTimer.cancel();
      }

      FormController form = Draw.findForm(8);
      if (form != null) {
         setWidgetEnabled(form, "lst_o_instr", true);
         setWidgetEnabled(form, "", true);
         setWidgetEnabled(form, "", true);
         setWidgetEnabled(form, "e_limt", true);
         if (orderSent) {
            form.findWidgetByName("l_query_p").setVisible(false);
            setItemText(form, "l_query_p", replaceFirst("", "%1", "0"));
            createDialog("Запрос цены", message, "", "", (byte) 22);
         }
      }
   }

   public static double parseTimeFraction(String text) {
      int[] parts = parseTime(text);
      if (parts == null) {
         return 0.0;
      }
      return (parts[0] * 3600 + parts[1] * 60) / 86400.0;
   }

   public static String formatDateValue(double value) {
      return formatDate(value, 0);
   }

   public static String formatDate(double value, int format) {
      short[] ymd = new short[3];
      splitDate(value, ymd);
      if (format == 1) {
         return (ymd[2] < 10 ? "0" : "") + Integer.toString(ymd[2]);
      }
      return joinDate(ymd[0], ymd[1], ymd[2]);
   }

   // Splits a day serial number (days since 1899-12-30) into year, month and day.
   public static void splitDate(double value, short[] ymd) {
      long days = (long) value - -693900L;
      long century = (4L * days - 1L) / 146097L;
      long dayOfCentury = (4L * days - 1L - 146097L * century) / 4L;
      long yearOfCentury = (4L * dayOfCentury + 3L) / 1461L;
      long dayOfYear = (4L * dayOfCentury + 7L - 1461L * yearOfCentury) / 4L;
      long shiftedMonth = (5L * dayOfYear - 3L) / 153L;
      long day = (5L * dayOfYear + 2L - 153L * shiftedMonth) / 5L;
      long year = 100L * century + yearOfCentury;
      long month;
      if (shiftedMonth < 10L) {
         month = shiftedMonth + 3L;
      } else {
         month = shiftedMonth - 9L;
         year += 1L;
      }
      ymd[0] = (short) (int) year;
      ymd[1] = (short) (int) month;
      ymd[2] = (short) (int) day;
   }

   // Converts a date string to a day serial number counted from 1899-12-30.
   public static double parseDate(String text) {
      int[] parts = splitDateString(text);
      if (parts == null) {
         return 0.0;
      }
      if (parts[1] > 2) {
         parts[1] -= 3;
      } else {
         parts[1] += 9;
         parts[0]--;
      }
      long century = parts[0] / 100L;
      long yearOfCentury = parts[0] - 100L * century;
      return 146097L * century / 4L + 1461L * yearOfCentury / 4L + (153L * parts[1] + 2L) / 5L + parts[2] + 1721119L - 2415019L;
   }

   public static void encodeTime(double value, byte[] hms) {
      int seconds = (int) ((value - (int) value) * 86400.0 + 0.5);
      int hours = seconds / 3600;
      int rest = seconds - hours * 3600;
      int minutes = rest / 60;
      hms[2] = (byte) (rest - minutes * 60);
      hms[1] = (byte) minutes;
      hms[0] = (byte) hours;
   }

   public static String formatTime(double value, boolean withSeconds) {
      int total = (int) ((value - (int) value) * 86400.0 + 0.5);
      int hours = total / 3600;
      int rest = total - hours * 3600;
      int minutes = rest / 60;
      int seconds = rest - minutes * 60;
      return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes
            + (withSeconds ? ":" + (seconds < 10 ? "0" : "") + seconds : "");
   }

   public static void requestOrderList() {
      int packet = Packet.beginPacket(7995400, 8);
      Packet.writeInt(0, packet);
      Packet.endPacket(packet);
   }

   public static void loadRows(byte[] data) {
      rowsChanged = false;
      String selectedKey = getCellText(0);
      parseRecords(data, (byte) 12, 16, "");
      selectedRow = -1;
      if (selectedKey.length() > 0) {
         for (int row = 0; row < rowCount; row++) {
            if (selectedKey.compareTo(getCellTextAt(0, row)) == 0) {
               selectedRow = row;
               break;
            }
         }
      }

      if (selectedRow == -1 && Draw.isActive(13)) {
         openScreen((byte) 12);
      }

      rowsLoaded = true;
      if (chartWaiting) {
         ChartState.setState((byte) 17);
         ChartState.reset();
         ChartState.refreshView();
      }

      ordersLoaded = true;
      if (openPending) {
         int dialogType = -1;
         String firstButton;
         String secondButton;
         if (openWithDialog) {
            firstButton = "";
            secondButton = "";
            dialogType = 17;
         } else {
            firstButton = "";
            secondButton = "";
         }

         openPending = false;
         openWithDialog = false;
         createDialog("", "Открытие позиции Заявкой по заданной цене", firstButton, secondButton, (byte) dialogType);
      }

      Draw.refresh();
   }

   public static void sendOrderDetails() {
      if (selectedRow < rowCount && selectedRow >= 0 && selectedRowId == rowIds[selectedRow]) {
         boolean reversed = (rowFlags[selectedRow] & 4) != 0;
         byte instrument = rowInstruments[selectedRow];
         if (instrument < 0) {
            return;
         }

         int packet = Packet.beginPacketTo(11, 1012, 60);
         Packet.writeInt(instrumentIds[instrument], packet);
         Packet.writeByte((byte) (reversed ? 0 : 1), packet);
         Packet.writeDouble(currentPrice, packet);
         Packet.writeInt(rowAmounts[selectedRow], packet);
         Packet.writeDouble(-1.0, packet);
         Packet.writeDouble(-1.0, packet);
         Packet.writeByte((byte) 1, packet);
         Packet.writeInt(rowIds[selectedRow], packet);
         Packet.writeDouble(35937.0, packet);
         Packet.writeByte((byte) 0, packet);
         Packet.writeInt(0, packet);
         Packet.writeByte((byte) 1, packet);
         Packet.writeDouble(0.0, packet);
         Packet.endPacket(packet);
         return;
      }
   }

   public static void sendOrderUpdate(FormController form) {
      String rowId = Integer.toString(editedRowId);
      String stop = getTextValue(form, "e_stop");
      if (stop.length() < 1) {
         stop = "0";
      }

      String limit = getTextValue(form, "e_limit");
      if (limit.length() < 1) {
         limit = "0";
      }

      String activation;
      if (getCheckState(form, "") != 1) {
         activation = "";
      } else {
         activation = getTextValue(form, "e_actdate") + " " + getTextValue(form, "e_acttime") + ":00";
      }

      String orderNote = getTextValue(form, "");
      boolean inactive = getCheckState(form, "chk_active") != 0;
      String activationPrice = inactive ? "0" : getTextValue(form, "e_actprice");
      int packet = Packet.beginPacket(8454152, 18 + rowId.length() + stop.length() + limit.length() + activation.length() + orderNote.length() + activationPrice.length());
      Packet.writeInt(8, packet);
      Packet.writeString(rowId, packet);
      Packet.writeString(stop, packet);
      Packet.writeString(limit, packet);
      Packet.writeString(activation, packet);
      Packet.writeString(getCheckState(form, "chk_trailing") == 1 ? "2" : "0", packet);
      Packet.writeString(inactive ? "1" : "0", packet);
      Packet.writeString(orderNote, packet);
      Packet.writeString(activationPrice, packet);
      Packet.endPacket(packet);
   }

   public static void saveRow() {
      FormController form = Draw.findForm(14);
      if (form != null && editedRowId == rowIds[selectedRow]) {
         String[] cells = new String[16];
         for (int col = 0; col < 16; col++) {
            cells[col] = getCellText(col);
         }

         double oldStop = rowStops[selectedRow];
         rowStops[selectedRow] = parseDoubleOr(getTextValue(form, "e_stop"), rowStops[selectedRow]);
         if (getCheckState(form, "chk_active") == 0) {
            rowFlags[selectedRow] |= 1;
            rowActivationPrices[selectedRow] = parseDoubleOr(getTextValue(form, "e_actprice"), rowActivationPrices[selectedRow]);
         } else {
            rowFlags[selectedRow] &= 0xfe;
            rowActivationPrices[selectedRow] = 0.0;
         }

         if (getCheckState(form, "chk_trailing") == 1) {
            if (oldStop != rowStops[selectedRow] && (rowFlags[selectedRow] & 2) == 0) {
               rowTrailingBase[selectedRow] = 0.0;
            }
            rowFlags[selectedRow] |= 2;
         } else {
            cells[12] = formatPadded(rowStops[selectedRow], rowInstruments[selectedRow]);
            rowFlags[selectedRow] &= 0xfd;
         }

         cells[13] = getTextValue(form, "e_limit");
         cells[14] = getTextValue(form, "");
         if (getCheckState(form, "") == 1) {
            rowActivationTimes[selectedRow] = parseDate(getTextValue(form, "e_actdate")) + parseTimeFraction(getTextValue(form, "e_acttime"));
         } else {
            rowActivationTimes[selectedRow] = 0.0;
         }

         // Column widths: fixed for date and price columns, text length otherwise.
         int size = 1;
         int[] widths = new int[16];
         for (int col = 0; col < 16; col++) {
            if (col == 5) {
               widths[col] = 8;
            } else if (col != 8 && col != 9) {
               if (col == 12) {
                  widths[col] = 10;
               } else {
                  widths[col] = cells[col].length();
               }
            } else {
               widths[col] = 12;
            }
            size += widths[col] + 1;
         }

         rowData[selectedRow] = new byte[size];
         for (int col = 0; col < 16; col++) {
            writeFixed(rowData[selectedRow], cellOffsets, col + selectedRow * 16, cells[col], widths[col], col != 15);
         }

         drawPositionRows(true);
      }
   }

   public static void removeRow() {
      if (selectedRowId == rowIds[selectedRow]) {
         for (int row = selectedRow; row < rowCount - 1; row++) {
            rowInstruments[row] = rowInstruments[row + 1];
            rowAmounts[row] = rowAmounts[row + 1];
            rowFlags[row] = rowFlags[row + 1];
            rowTrailingBase[row] = rowTrailingBase[row + 1];
            rowOpenPrices[row] = rowOpenPrices[row + 1];
            rowStops[row] = rowStops[row + 1];
            rowProfits[row] = rowProfits[row + 1];
            rowActivationTimes[row] = rowActivationTimes[row + 1];
            rowActivationPrices[row] = rowActivationPrices[row + 1];
            rowIds[row] = rowIds[row + 1];
            rowData[row] = rowData[row + 1];
         }

         System.arraycopy(cellOffsets, (selectedRow + 1) * 16, cellOffsets, selectedRow * 16, cellOffsets.length - (selectedRow + 1) * 16);
         rowCount--;
         if (rowCount > 1) {
            rowData[rowCount] = rowData[rowCount + 1];
         }
      }
   }

   public static String getCellText(int col) {
      return getCellTextAt(col, selectedRow);
   }

   public static String getCellTextAt(int col, int row) {
      if (row >= 0 && row < rowCount) {
         return decodeString(rowData[row], cellOffsets[col + row * 16]);
      }
      return "";
   }

   // The mapping holds pairs of widget name and column index, separated by commas.
   public static void fillForm(FormController form, String mapping) {
      String[] pairs = splitString(mapping, ',');
      for (int k = 0; k < pairs.length; k += 2) {
         setItemText(form, pairs[k], decodeString(rowData[selectedRow], cellOffsets[selectedRow * 16 + parseIntOr(pairs[k + 1], 0)]));
      }

      CanvasItem sideItem = form.findWidgetByName("");
      if (sideItem != null) {
         sideItem.fontSize = sideItem.selectedFontSize = 3 + ((rowFlags[selectedRow] & 4) == 0 ? -16777088 : 65408);
      }

      int profitColor = 3 + (rowProfits[selectedRow] >= 0.0 ? 8388736 : -16777088);
      CanvasItem profitItem = form.findWidgetByName("");
      if (profitItem != null) {
         profitItem.selectedFontSize = profitColor;
         profitItem.fontSize = profitColor;
      }

      CanvasItem profitPointsItem = form.findWidgetByName("");
      if (profitPointsItem != null) {
         profitPointsItem.selectedFontSize = profitColor;
         profitPointsItem.fontSize = profitColor;
      }

      CanvasItem stopFlagItem = form.findWidgetByName("");
      if (stopFlagItem != null) {
         stopFlagItem.fontSize = stopFlagItem.selectedFontSize = 3 + ((rowFlags[selectedRow] & 8) == 0 ? -1448498816 : 0);
      }

      CanvasItem limitFlagItem = form.findWidgetByName("");
      if (limitFlagItem != null) {
         limitFlagItem.fontSize = limitFlagItem.selectedFontSize = 3 + ((rowFlags[selectedRow] & 0x10) == 0 ? -1448498816 : 0);
      }

      TextItem statusItem = (TextItem) form.findWidgetByName("");
      if (statusItem != null) {
         statusItem.setText(translateStatus(getCellText(15)));
      }
   }

   public static double priceDistance(double from, double to, int side, int instrument) {
      double distance;
      if (side == 0) {
         distance = (to - from) / pointSizes[instrument];
      } else {
         distance = (from - to) / pointSizes[instrument];
      }
      return distance;
   }

   // Stores separator-delimited text as encoded cells and records where each following cell starts.
   public static void packFields(byte[] buffer, short[] offsets, int index, String text, char separator) {
      int length = text.length();
      short start = offsets[index];
      int pos;
      for (pos = 0; pos < length; pos++) {
         char ch = text.charAt(pos);
         byte code;
         if (ch == separator) {
            code = -1;
         } else {
            code = (byte) CharTable.encode(ch);
         }
         buffer[start + pos] = code;
         if (code == -1 && pos < length - 1) {
            offsets[index + 1] = (short) (start + pos + 1);
            index++;
         }
      }
      buffer[start + pos] = -1;
   }

   public static void writeCell(byte[] buffer, int[] offsets, int index, String text) {
      writeCellFixed(buffer, offsets, index, text, 0, true);
   }

   public static void writeFixed(byte[] buffer, short[] offsets, int index, String text, int width, boolean setNext) {
      int length = text.length();
      if (width > 0 && length > width) {
         length = width;
      }
      int pos;
      for (pos = 0; pos < length; pos++) {
         buffer[offsets[index] + pos] = (byte) CharTable.encode(text.charAt(pos));
      }
      buffer[offsets[index] + pos] = -1;
      if (setNext) {
         offsets[index + 1] = (short) (offsets[index] + (width > 0 ? width : length) + 1);
      }
   }

   public static void writeCellFixed(byte[] buffer, int[] offsets, int index, String text, int width, boolean setNext) {
      int length = text.length();
      if (width > 0 && length > width) {
         length = width;
      }
      int pos;
      for (pos = 0; pos < length; pos++) {
         buffer[offsets[index] + pos] = (byte) CharTable.encode(text.charAt(pos));
      }
      buffer[offsets[index] + pos] = -1;
      if (setNext) {
         offsets[index + 1] = offsets[index] + (width > 0 ? width : length) + 1;
      }
   }

   public static void writeNumber(byte[] buffer, short[] offsets, int index, double value, int width) {
      writeFixed(buffer, offsets, index, formatNumber(value), width, true);
   }

   public static void writeNumberDigits(byte[] buffer, short[] offsets, int index, double value, int width, int digits) {
      writeFixed(buffer, offsets, index, digits > 0 ? formatDecimal(value, digits) : formatNumber(value), width, true);
   }
}
