import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class FormController extends Canvas {
  public static int defaultTimeout = 1000;
  public static int highlightColor = 9618687;
  public static int anchorX = Integer.MIN_VALUE;
  public static int anchorY = Integer.MIN_VALUE;
  public SoftKeyBar settings = null;
  public static int currentState;
  public static int[] cachedValues = null;
  public static int focusX = -1;
  public TextItem header;
  public static int firstVisibleRow = 0;
  public static int visibleRows = 3;
  public static int visibleColumns = 4;
  public static int selectedColumn = 0;
  public static int selectedRow;
  public static byte activeIndex;
  public int scrollPosition = 0;
  public int contentHeight;
  public static double dealerPrice;
  public static byte indicatorCount;
  public static byte[] indicatorTypes;
  public static String statusText;
  public static String[] instrumentNames;
  public static boolean[] symbolEnabled;
  public static boolean[] symbolSelected;
  public static boolean[] alertTriggered;
  public static int currentIndex;
  public static boolean queryVisible;
  public static Timer timer;
  public static byte timeLeft;
  public static byte timerLevel;
  public static int messageCount;
  public static int selectedMessage;
  public static int lastMessageId;
  public static int messageDataLength;
  public static byte[] messageData;
  public static int[] messageOffsets;
  public static String messageText;
  public static byte periodIndex;
  public static int firstBarDate;
  public static int firstBarSeconds;
  public static int[] periodMinutes;
  public static boolean chartLoaded;
  public static boolean autoScroll;
  public static boolean autoScale;
  public static boolean historyRequested;
  public static final Object chartLock;
  public static int[] alertSymbols;
  public static double[] alertPrices;
  public static byte[] alertDirections;
  public static byte[] alertModes;
  public static boolean[] hasAlert;
  public static boolean[] optionFlags;
  public static int pendingRequests;
  public static double pendingAmount;
  public static Vector[] quoteLists;
  public static Random random;

  public static void parseMessageList(byte[] data) {
    int offset = 20;
    int count = PacketWriter.readInt(data, offset);
    int size = PacketWriter.readInt(data, offset + 4) + count * 5;
    offset += 8;

    // each entry takes at least 17 bytes of the packet
    if (count < 0 || count > (data.length - offset) / 17 || size < 0) {
      return;
    }

    int firstId = -2;
    if (count > 0) {
      firstId = PacketWriter.readInt(data, offset);
    }
    // nothing newer than what is already stored
    if (firstId <= lastMessageId) {
      return;
    }

    if (messageData == null) {
      messageData = new byte[size * 105 / 100];
      messageCount = count;
    } else if (size + messageDataLength > messageData.length) {
      byte[] oldData = messageData;
      messageData = new byte[(size + messageDataLength) * 105 / 100];
      System.arraycopy(oldData, 0, messageData, 0, messageDataLength);
    }

    int[] oldOffsets = messageOffsets;
    messageOffsets = new int[2 * count + 1];
    messageOffsets[0] = messageDataLength;

    int slot = 0;
    for (int i = 0; i < count; i++) {
      int id = PacketWriter.readInt(data, offset);
      if (lastMessageId < id) {
        lastMessageId = id;
      }

      // each entry starts with the 4 id bytes and a flag byte
      for (int j = 0; j < 4; j++) {
        messageData[messageOffsets[slot] + j] = data[j + offset];
      }

      String text = PacketWriter.readString(data, offset + 4);
      offset += text.length() + 5;

      messageData[messageOffsets[slot] + 4] = (byte) PacketWriter.readInt(data, offset);

      double date = PacketWriter.readDouble(data, offset + 4);
      String caption = formatDouble(date, 0) + " " + formatDateTime(date, false);

      messageOffsets[slot] += 5;
      storeString(messageData, messageOffsets, slot++, caption);
      storeString(messageData, messageOffsets, slot++, text);

      offset += 12;
    }

    messageDataLength = messageOffsets[messageOffsets.length - 1];

    // reverse the order of the received entries
    for (int i = 0; i < count >> 1; i++) {
      int captionOffset = messageOffsets[i << 1];
      int textOffset = messageOffsets[(i << 1) + 1];
      messageOffsets[i << 1] = messageOffsets[((count - i) << 1) - 2];
      messageOffsets[(i << 1) + 1] = messageOffsets[((count - i) << 1) - 1];
      messageOffsets[((count - i) << 1) - 2] = captionOffset;
      messageOffsets[((count - i) << 1) - 1] = textOffset;
    }

    // new entries go in front of the ones already known
    if (oldOffsets != null) {
      int[] merged = new int[2 * (count + messageCount) + 1];
      System.arraycopy(messageOffsets, 0, merged, 0, 2 * count);
      System.arraycopy(oldOffsets, 0, merged, 2 * count, 2 * messageCount);
      selectedMessage += count;
      messageCount += count;
      messageOffsets = merged;
    }

    closeDialogIfKind(10, false);
    ScreenManager.refresh();
  }

  public static void showSelectedItem() {
    if (selectedMessage >= 0 && selectedMessage < messageCount) {
      if (messageData[messageOffsets[(2 * selectedMessage)] - 1] == 1) {
        sendBlockRequest();
        showDataWait();
      } else {
        messageText = decodeString(messageData, messageOffsets[1 + (selectedMessage << 1)]);
        openScreen((byte) 78);
      }
    }
  }

  public static void parseStatus(byte[] data) {
    messageText = "";
    parseRecords(data, (byte) 28, 1, "\u02ff\u02ff\u0500");
    openScreen((byte) 78);
  }

  public static void startTimer(final byte level) {
    timerLevel = level;

    timer = new Timer();
    timer.schedule(new TimerTask() {
      public void run() {
        if (timerLevel == 6) {
          if (ChartState.activeTool != null && ChartState.toolMode && ChartState.pendingPoint == null) {
            focusX = -1;
            switch (ChartState.activeTool.getKind()) {
              case 1 :
                openScreen((byte) 81);
                break;

              case 2 :
                openScreen((byte) 82);
                break;

              case 3 :
              case 5 :
              case 6 :
              case 7 :
              case 14 :
                openScreen((byte) 83);
                break;

              case 4 :
              case 13 :
              case 15 :
                openScreen((byte) 84);
                break;

              case 8 :
              case 9 :
              case 10 :
              case 11 :
              case 12 :
                openScreen((byte) 85);
                break;

              case 17 :
                if (!ChartState.activeTool.isComplete()) {
                  ScreenManager.refresh();
                }
                break;

              case 18 :
                if (!ChartState.activeTool.isComplete()) {
                  ScreenManager.refresh();
                }
                break;
            }
          }
          return;
        }

        if (timerLevel == 4) {
          sendPasswordChange();
        }

        if (timerLevel == 5) {
          sendLoginRequest();
        }

        if (timeLeft <= 0) {
          if (timerLevel == 3) {
            timer.cancel();
            closeDialogIfKind(7, true);
          }
          if (timerLevel == 1) {
            onQuoteReceived("Время вышло");
          } else {
            if (timerLevel == 2) {
              requestQuote("Время вышло");
            }
          }
        } else {
          if (timerLevel == 3) {
            String s = "Дилер предложил новую цену %1.<br>Вы согласны?<br>У Вас есть %2 сек. на принятие решения.";
            s = replaceFirst(s, "%1", formatWhole(dealerPrice));
            s = replaceFirst(s, "%2", "" + timeLeft);
            setDialogText(7, s, true);
          }

          FormController lc = null;
          if (timerLevel == 1) {
            lc = ScreenManager.getScreen(10);
            setItemText(lc, "l_time", "" + timeLeft);
          } else {
            if (timerLevel == 2 && queryVisible) {
              lc = ScreenManager.getScreen(8);
              lc.findWidgetByName("l_query_p").setEnabled(false);
              String s = "Осталось<br>%1 сек.";
              s = replaceFirst(s, "%1", "" + timeLeft);
              setItemText(lc, "l_query_p", s);
            }
          }

          if (lc != null) {
            ScreenManager.refresh();
          }
        }

        timeLeft--;
      }
    }, 7000L, 7000L);
  }

  public static void showDataWait() {
    createDialog("Запрос данных", "Ожидание данных с сервера",
        "Назад", "",
        (byte) 10);
  }

  public static void sendOrder(int code, int level, double amount) {
    int beginPos = PacketWriter.beginPacket(9, code, 28);

    PacketWriter.writeInt(currentIndex, beginPos);
    PacketWriter.writeInt(periodMinutes[periodIndex], beginPos);
    PacketWriter.writeInt(level, beginPos);
    PacketWriter.writeDouble(amount, beginPos);
    PacketWriter.writeDouble(0.0, beginPos);

    PacketWriter.sendPacket(beginPos);
  }

  public static void applyTradeResult(byte[] data) {
    int offset = 20;

    int index = PacketWriter.readInt(data, offset);

    offset += 4;

    int period = PacketWriter.readInt(data, offset);

    offset += 4;

    boolean flag2 = false;

    synchronized (chartLock) {
      if (index == currentIndex && period == periodMinutes[periodIndex]) {
        ChartState.precision = PacketWriter.readInt(data, offset);
        offset += 4;

        int flag = PacketWriter.readInt(data, offset);
        offset += 4;

        int left = PacketWriter.readInt(data, offset);
        offset += 4;

        if (left < 1 || left > (data.length - offset - 4) / (flag != 0 ? 26 : 18)) {
          return;
        }

        flag2 = true;

        if (periodIndex == 0) {
          ChartState.historyOffset = 60;
        } else {
          if (periodIndex == 1) {
            ChartState.historyOffset = 30;
          } else {
            ChartState.historyOffset = 10;
          }
        }

        int count = left + ChartState.historyOffset;

        ChartState.open = new int[count];
        ChartState.close = new int[count];
        ChartState.high = new int[count];
        ChartState.low = new int[count];
        ChartState.seconds = new byte[count];
        ChartState.minutes = new byte[count];
        ChartState.hours = new byte[count];
        ChartState.days = new byte[count];
        ChartState.months = new byte[count];
        ChartState.years = new short[count];
        ChartState.volume = new int[count];

        ChartState.prepareBuffers();

        // bars start 4 bytes after the header fields
        offset += 4;

        double date;
        double dateStart = 0;

        for (int i = ChartState.historyOffset; i < count; i++) {
          date = PacketWriter.readDouble(data, offset);
          offset += 8;

          if (i == ChartState.historyOffset) {
            dateStart = date;
          }

          ChartState.setDate(date, i);

          // non-zero flag: prices as 4-byte values, otherwise as 2-byte values
          if (flag != 0) {
            ChartState.open[i] = PacketWriter.readInt(data, offset);
            offset += 4;

            ChartState.close[i] = PacketWriter.readInt(data, offset);
            offset += 4;

            ChartState.high[i] = PacketWriter.readInt(data, offset);
            offset += 4;

            ChartState.low[i] = PacketWriter.readInt(data, offset);
            offset += 4;

            ChartState.volume[i] = PacketWriter.readShort(data, offset);
            offset += 2;
          } else {
            ChartState.open[i] = PacketWriter.readShort(data, offset);
            offset += 2;

            ChartState.close[i] = PacketWriter.readShort(data, offset);
            offset += 2;

            ChartState.high[i] = PacketWriter.readShort(data, offset);
            offset += 2;

            ChartState.low[i] = PacketWriter.readShort(data, offset);
            offset += 2;

            ChartState.volume[i] = PacketWriter.readShort(data, offset);
            offset += 2;
          }

          // for ticks high and low are derived from open and close
          if (periodIndex == 0) {
            if (ChartState.open[i] > ChartState.close[i]) {
              ChartState.high[i] = ChartState.open[i];
              ChartState.low[i] = ChartState.close[i];
            } else {
              ChartState.high[i] = ChartState.close[i];
              ChartState.low[i] = ChartState.open[i];
            }
          }
        }

        firstBarSeconds = (ChartState.hours[ChartState.historyOffset] * 60 + ChartState.minutes[ChartState.historyOffset]) * 60 + ChartState.seconds[ChartState.historyOffset];

        ChartState.firstVisible = ChartState.historyOffset;
        ChartState.lastVisible = ChartState.historyOffset + 1;

        firstBarDate = (int) dateStart;
        ChartState.startDate = dateStart;

        ChartState.crosshairIndex = -1;
        ChartState.crosshairOffset = -1;
        ChartState.setCrosshair(-1, -1);

        chartLoaded = true;

        closeDialogIfKind(10, false);
      }
    }

    if (flag2) {
      ChartState.activeTool = null;

      ChartState.setMode((byte) -1);
      if (autoScroll) {
        ChartState.scrollToEnd();
      }

      if (autoScale) {
        ChartState.rescale();
      }

      Command command = new Command((byte) 16);
      command.setCode(13);
      ChartState.commandQueue.addElement(command);

      ScreenManager.refresh();
    }

    historyRequested = false;
  }

  public static void buildIndicatorLabel(FormController l) {
    if (l != null) {
      String s = "";
      if (currentIndex >= 0) {
        String name = instrumentNames[findInstrumentIndex(currentIndex)].toUpperCase();
        s = name + ", ";
        if (periodIndex == 0) {
          s += "Тик";
        } else {
          if (periodIndex > 0 && periodIndex < 5) {
            s += Integer.toString(periodMinutes[periodIndex]) + " Мин";
          } else {
            if (periodIndex == 5) {
              s += "1 Час";
            } else {
              if (periodIndex == 6) {
                s += "4 Часа";
              } else {
                if (periodIndex == 7) {
                  s += "1 День";
                } else {
                  if (periodIndex == 8) {
                    s += "Неделя";
                  } else if (periodIndex == 9) {
                    s += "Месяц";
                  }
                }
              }
            }
          }
        }
      }

      for (int i = 0; i < indicatorCount; i++) {
        if (indicatorTypes[i] == 1) {
          s += ", ADX";
        } else if (indicatorTypes[i] == 2) {
          s += ", Boilinger";
        } else if (indicatorTypes[i] == 3) {
          s += ", CCI";
        } else if (indicatorTypes[i] == 5) {
          s += ", MA";
        } else if (indicatorTypes[i] == 6) {
          s += ", EMA";
        } else if (indicatorTypes[i] == 7) {
          s += ", MACD";
        } else if (indicatorTypes[i] == 8) {
          s += ", SAR";
        } else if (indicatorTypes[i] == 9) {
          s += ", RSI";
        } else if (indicatorTypes[i] == 10) {
          s += ", ROC";
        } else if (indicatorTypes[i] == 11) {
          s += ", Stochastic";
        } else if (indicatorTypes[i] == 12) {
          s += ", Momentum";
        } else if (indicatorTypes[i] == 13) {
          s += ", AccumDist";
        } else if (indicatorTypes[i] == 4) {
          s += ", Fractal";
        }
      }

      l.header.text = s;
    }
  }

  public static void clearChartData() {
    synchronized (chartLock) {
      chartLoaded = false;

      ChartState.low = null;
      ChartState.high = null;
      ChartState.close = null;
      ChartState.open = null;
      ChartState.volume = null;
      ChartState.years = null;
      ChartState.seconds = null;
      ChartState.minutes = null;
      ChartState.hours = null;
      ChartState.days = null;
      ChartState.months = null;
      ChartState.crosshairIndex = 0;
      ChartState.crosshairOffset = 0;
      ChartState.firstVisible = 0;
      ChartState.lastVisible = 0;

      for (int i = 0; i < 5; i++) {
        ChartState.indicatorReady[i] = false;
        ChartState.indicatorPoints[i] = null;
        ChartState.indicatorValues[i] = null;
      }

      ChartState.resetIndicators();
      ChartState.commandQueue.removeAllElements();

      focusX = -1;
    }
  }

  public static void updateSchedule() {
    if (optionFlags[0]) {
      if (pendingRequests <= 0) {
        sendClearRequest();
      }
    }

    if (!optionFlags[2] && !optionFlags[4] && !optionFlags[6]) {
      pendingAmount = 0.0;
    } else {
      sendSetting(false);
    }
  }

  public static int[] appendInt(int[] array) {
    if (array == null) {
      return new int[1];
    }

    int[] newArray = new int[array.length + 1];
    System.arraycopy(array, 0, newArray, 0, array.length);
    return newArray;
  }

  public static byte[] appendByte(byte[] array) {
    if (array == null) {
      return new byte[1];
    }

    byte[] newArray = new byte[array.length + 1];
    System.arraycopy(array, 0, newArray, 0, array.length);
    return newArray;
  }

  public static int[] removeIntAt(int[] array, int index) {
    int len = ((array == null) ? 0 : (array.length - 1));
    if (len < 1) {
      return null;
    }

    int[] newArray = new int[len];
    System.arraycopy(array, 0, newArray, 0, index);
    System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);
    return newArray;
  }

  public static byte[] removeByteAt(byte[] array, int index) {
    int len = ((array == null) ? 0 : (array.length - 1));
    if (len < 1) {
      return null;
    }

    byte[] newArray = new byte[len];
    System.arraycopy(array, 0, newArray, 0, index);
    System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);
    return newArray;
  }

  public static void addSymbol(FormController l) {
    alertSymbols = appendInt(alertSymbols);
    alertDirections = appendByte(alertDirections);
    alertModes = appendByte(alertModes);
    if (alertPrices == null) {
      alertPrices = new double[1];
    } else {
      double[] b = alertPrices;
      alertPrices = new double[alertPrices.length + 1];

      System.arraycopy(b, 0, alertPrices, 0, b.length);
    }
    int len = alertSymbols.length - 1;
    alertDirections[len] = getByteValue(l, "ls_lh");
    alertModes[len] = getByteValue(l, "ls_wnd");
    alertSymbols[len] = currentIndex;
    hasAlert[findInstrumentIndex(currentIndex)] = true;
    alertTriggered[findInstrumentIndex(currentIndex)] = false;
    alertPrices[len] = parseDoubleOr(getTextValue(l, "e_pr"), 0.0d);
  }

  public static void removeSymbol(int index) {
    if (index < 0 || index >= alertSymbols.length) {
      return;
    }

    int id = alertSymbols[index];

    alertSymbols = removeIntAt(alertSymbols, index);
    alertDirections = removeByteAt(alertDirections, index);
    alertModes = removeByteAt(alertModes, index);

    int len = ((alertPrices == null) ? 0 : (alertPrices.length - 1));
    if (len < 1) {
      alertPrices = null;
    } else {
      double[] b = new double[len];

      System.arraycopy(alertPrices, 0, b, 0, index);
      System.arraycopy(alertPrices, index + 1, b, index, alertPrices.length - index - 1);
      alertPrices = b;
    }

    boolean present = false;

    if (alertSymbols != null) {
      for (int i = 0; i < alertSymbols.length; i++) {
        if (id == alertSymbols[i]) {
          present = true;
        }
      }
    }

    // no alert is left for this instrument
    if (!present) {
      hasAlert[findInstrumentIndex(id)] = false;
      sendInstrumentSubscription(-2);
    }

    ScreenManager.refresh();
  }
}
