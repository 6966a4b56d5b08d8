import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;

public final class FormController extends Canvas
{
 public Vector items = null; // виджеты для отображения в виде списка

 //---
 public static int defaultTimeout = 1000;
 //---
 public static int lineHeight = parseIntOr("18", 18);
 public static int borderWidth = 2;
 //---
 public static int anchorX = Integer.MIN_VALUE;
 public static int anchorY = Integer.MIN_VALUE;
 //---
 private static boolean ready = false;
 //---
 public static int circleHeight;

 public TextItem header;
 //---
 public static int centerAnchor = 4; // промежуток между соседними виджетами
 //---
 private static Vector cache;
 //---
 private static Vector messageQueue;
 //---
 private static Vector pending;
 //---
 public boolean dirty3 = false;
  
 public static int amount;
 //---
 public static int[] ids;
 //---
 public static String[] instrumentNames;
 //---
 public static boolean[] enabledFlags;
 //---
 public static int activeCount;
 //---
 public static boolean[] boolArrayB; // отметки пунктов списка
 //---
 public static boolean[] selectedFlags; // копия отметок пунктов списка
 //---
 public static int currentIndex;
 //---
 public static int buttonY;
 //---
 public static int buttonWidth;
 //---
 public static int buttonHeight;
 //---
 public static double actPrice;
 //---
 public static double actPriceSl;
 //---
 public static int current;
 //---
 public static short[] fieldOffsets;
 //---
 public static double[] doubleArrayE;
 //---
 public static double[] dateValues;
 //---
 public static double[] actPrices;
 //---
 public static byte[] flags;
 //---
 public static byte[][] byteMatrixB;
 //---
 public static String[][] accountNames;
 //---
 public static double amountValue;
 //---
 public static byte levelF;
 //---
 public static int[] contactIds;
 //---
 public static int[] intArrayM;
 //---
 public static int[] intArrayN; // индексы отмеченных пунктов в списке выбора
 //---
 public static Random random; // генератор случайных чисел
 //---
 public static String deviceId; // идентификатор устройства
 //---
 public static Vector titles; // значения тегов NAME
 //---
 public static Vector menuItems; // значения тегов URL
 //---
 public static Vector buttonTexts; // значения тегов BUTTONTEXT
 //---
 public static Vector autos; // значения атрибутов AUTO
 //---
 public static Vector fieldNameLists; // списки имен полей FIELD
 //---
 public static Vector fieldValueLists; // списки значений полей FIELD
 //---
 public static boolean dataLoaded; // признак загрузки данных PAYDATA
 //---
 private static int indexZ; // позиция конца последнего найденного тега
 //---
 public static double amountTotal;
 //---
 public static String[] colorNames; // массив названий цветов для меню
 //---
 public static int[] colorValues; // массив значений цветов для меню
 //---
 public static String[] items2; // названия пунктов меню добавления

 //---
 public static void loadOrders(byte[] data)
 {
  // There is a 20-byte header, the count sits at offset 20, and records start at 28. Each record
  // is two 4-byte ints: account id, then partner id.
  int ofs = 20;
  
  int n = PacketWriter.readInt(data, ofs);
  
  // сброс признаков
  FormController.intArrayM = new int[FormController.ids.length];
  // The reset happens even when n is 0, but the slot reload and the copy to selectedFlags run only
  // for n > 0.
  for(int i1 = 0; i1 < FormController.intArrayM.length; i1++) FormController.intArrayM[i1] = -1;
  //---
  
  ofs += 8;
  //---
  if(n > 0)
  {
   byte contactIndex;
   int accountId, partnerId;
   //---
   for(int i = 0; i < n; i++)
   {
    // Records with an unknown account still consume 8 bytes, so offsets stay aligned.
    accountId = PacketWriter.readInt(data, ofs); ofs += 4;
    //---
    contactIndex = FormController.findInstrumentIndex(accountId);
    //---
    partnerId = PacketWriter.readInt(data, ofs); ofs += 4;
    //---
    if(contactIndex >= 0 && contactIndex < FormController.intArrayM.length)
    {
     // If partnerId occurs more than once in contactIds, the last position wins.
     for(int i2 = 0; i2 < FormController.contactIds.length; i2++) if(partnerId == FormController.contactIds[i2]) FormController.intArrayM[contactIndex] = i2;
     //---
    }
    //---
   }
   //---
   FormController.loadSlot(7);
   //---
   System.arraycopy(FormController.boolArrayB, 0, FormController.selectedFlags, 0, FormController.boolArrayB.length);
   //---
   if(Draw.isShowing(7)) Draw.repaintForm();
   //---
  }
  //---
 }

 //---
 public void rebuildLevelItems()
 {
  // пересоздание пунктов списка для текущего уровня
  if(FormController.levelF >= 0)
  {
   int y;
   //---
   CheckBoxItem item;
   //---
   int contactIndex = 2;
   //---
   y = ((CanvasItem) items.elementAt(1)).getTop() + ((CanvasItem) items.elementAt(1)).getContentHeight() + 2;

   while(((CanvasItem) items.elementAt(2)).kind == 3) items.removeElementAt(2);
   
   if(intArrayM != null)
   {
    // Walks backwards and inserts each row at position 2, so the rows end up in ascending
    // instrument order. The removal loop above needs an item of another kind after the rows, or
    // elementAt throws.
    for(int i = intArrayM.length - 1; i >= 0; i--)
    {
     // This reads as (assigned to levelF) or unassigned, so instruments holding -1 are shown at
     // every level.
     if(intArrayM[i] >= 0 && intArrayM[i] == levelF || intArrayM[i] == -1)
     {
      item = new CheckBoxItem(instrumentNames[i], boolArrayB[i], lineHeight, 0);
      item.spacing = -centerAnchor;
      item.alignment = 2;
      //---
      y = item.getTop() + item.getContentHeight() + 6;
      //---
      addWidgetAt(item, (byte) 3, 2);
      // heightHint carries the instrument index, and syncChecked uses it to write the box state
      // back into boolArrayB.
      item.heightHint = i;
      //---
      contactIndex++;
     }
    }
   }
     
  }

  relayout();
 }

 //---
 public static void syncChecked(FormController formController)
 {
  CanvasItem fileItem;
  //---
  for(int i = 2; i < formController.items.size() - 1; i++)
  {
   // The first two items and the last one are never synced. heightHint is range-checked against
   // boolArrayB.
   fileItem = (CanvasItem) formController.items.elementAt(i);
   //---
   // синхронизация
   if(fileItem.kind == 3 && fileItem.heightHint >= 0 && fileItem.heightHint < FormController.boolArrayB.length) FormController.boolArrayB[fileItem.heightHint] = ((CheckBoxItem) fileItem).checked;
   //---
  }
 }
 //---

 //---
 public static void saveSelection(OptionSelector selector)
 {
  // Counts first so intArrayN is sized exactly; intArrayN[k] then holds the instrument index of
  // option k.
  int count = 0;
  //---
  for(int i = 0; i < FormController.boolArrayB.length; i++) if(FormController.boolArrayB[i]) count++;
  //---
  FormController.intArrayN = new int[count];
  //---
  count = 0;
  //---
  selector.clearOptions();
  // The counter is a byte, so this holds only for at most 127 instruments.
  for(byte i = 0; i < FormController.instrumentNames.length; i++)
  {
   if(FormController.boolArrayB[i])
   {
    selector.addOption(FormController.instrumentNames[i]);
    FormController.intArrayN[count] = i;
    count++;
   }
   //---
  }
 }

 //---
 public static byte findSelectedIndex(int instrumentIndex)
 {
  // Returns 0 when the instrument is not in the list, the same as for the first option.
  byte index = 0;
  //---
  for(byte i = 0; i < FormController.intArrayN.length; i++)
  {
   if(FormController.intArrayN[i] == instrumentIndex)
   {
    // поиск индекса в списке выбора
    index = i;
    break;
    //---
    }
   //---
  }
  //---
  return index;
 }

 //---
 public static void updateChecked()
 {
  // сброс признаков
  for(int i = 0; i < FormController.boolArrayB.length; i++) FormController.boolArrayB[i] = false;
  //---
  // установка признаков
  for(int i = 0; i < FormController.contactIds.length; i++)
  {
   // Contact 0 marks every instrument mapped to it, but any other contact marks only the first
   // instrument found, because the break is skipped only when the match is 0.
   for(int i1 = 0; i1 < FormController.intArrayM.length; i1++)
   {
    if(FormController.intArrayM[i1] == i)
    {
     FormController.boolArrayB[i1] = true;
     //---
     if(FormController.intArrayM[i1] != 0) break;
     //---
    }
    //---
   }
   //---
  }
 }

 //---
 public static String padNumber(int n, int length)
 {
  // Only pads; a value longer than length comes back unchanged.
  String s = "" + n;
  //---
  while(s.length() < length) s = "0" + s;
  //---
  return s;
 }

 //---
 public static int randomInt(int i)
 {
  // считывание случайного значения в указанном диапазоне
  long r = 0;
  //---
  while((r = FormController.random.nextInt()) < 0) { }
  //---
  return(int) ((r * i) / ((long) Integer.MAX_VALUE));
  //---
 }

 //---
 public static String timestamp()
 {
  // MONTH is zero-based, so Mar 2 gives 2*31+2 = 64, at most 372. HOUR is the 12-hour field, so
  // the seconds stay below 43200; for example 14:05:09 gives "07509". randomInt(9999) can reach
  // four digits, so the string is 14 or 15 characters long.
  Date d = new Date(System.currentTimeMillis());
  //---
  Calendar c = Calendar.getInstance();
  //---
  c.setTime(d);
  //---
  // число дней от начала года
  int ns = c.get(Calendar.MONTH) * 31 + c.get(Calendar.DATE);
  //---
  String t;
  //---
  // число секунд
  t = FormController.padNumber(c.get(Calendar.HOUR) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND), 5);
  //---
  return FormController.padNumber(ns, 3) + t + FormController.padNumber(c.get(Calendar.MILLISECOND), 3) + FormController.padNumber(FormController.randomInt(9999), 3);
 }

 //---
 public static void sendDeviceInfo()
 {
  // передача на сервер идентификатора устройства, версии программы и платформы
  int n;
  //---
  String value = "", str = "mobileforex3_3-32_sa-432x240-ru";
  //---
  try { value = System.getProperty("microedition.platform"); if(value == null) value = ""; } catch(Exception e) { }
  //---
  // сборка формата
  String format = value + "/432x240";
  //---
  n = PacketWriter.beginPacket(196935688, 11 + FormController.deviceId.length() + format.length() + str.length()); // рассчитываем размер пакета
  //---
  PacketWriter.writeCommand(3, n);
  //---
  PacketWriter.writeString(FormController.deviceId, n);
  //---
  PacketWriter.writeString(str, n);
  //---
  PacketWriter.writeString(format, n);
  //---
  PacketWriter.send(n); // отправка пакета
  //---
 }

 //---
 public static String extractAttribute(String text, String name, int start)
 {
  // The value counts only if its closing quote comes before the first '>' after start, so an
  // attribute of a later tag yields "". For AUTO="1"> the result is "1".
  String result = "";
  //---
  try
  {
   // конец тега
   FormController.indexZ = text.indexOf(">", start);
   //---
   int i = text.indexOf(name, start); if(i < 0) return "";
   //---
   int s = text.indexOf("\"", i + name.length()) + 1;
   //---
   int e = text.indexOf("\"", s);
   //---
   if(e > 0 && s < e && e < FormController.indexZ) result = text.substring(s, e).trim();
   //---
  }
  catch(Exception e) { }
  //---
  return result;
 }

 //---
 public static String extractTag(String text, String name, int start, int finish)
 {
  // The end is the nearer of "</name" and "/>". indexZ is updated even when the result is empty,
  // and text is taken only when the end lies before finish.
  String result = "";
  //---
  try
  {
   // начало тега
   int  i = text.indexOf("<" + name, start); if(i < 0) return "";
   //---
   i += name.length() + 1; if(i < text.length() && text.charAt(i) == '>') i++;
   //---
   // конец тега
   int q = text.indexOf("/>", i);
   //---
   FormController.indexZ = text.indexOf("</" + name, i);
   //---
   if(FormController.indexZ < 0) FormController.indexZ = q;
   //---
   if(q > 0 && q < FormController.indexZ) FormController.indexZ = q;
   //---
   if(i < FormController.indexZ && FormController.indexZ < finish) result = text.substring(i, FormController.indexZ).trim();
   //---
  }
  catch(Exception e) { }
  //---
  return result;
  //---
 }

 //---
 public static void parsePayData(String data)
 {
  // разбор XML данных PAYDATA
  try
  {
   // All six lists get one entry per PAYDATA block, so index k refers to the same block in each.
   // An exception leaves them partly filled.
   FormController.autos = new Vector();
   FormController.titles = new Vector();
   FormController.menuItems = new Vector();
   FormController.buttonTexts = new Vector();
   FormController.fieldNameLists = new Vector();
   FormController.fieldValueLists = new Vector();
   //---
   // данные находятся в теге PAYDATAS (массив тегов PAYDATA)
   int s = data.indexOf("<PAYDATAS") + 9;
   // If the closing tag is missing, f is -1 and the first end check returns at once, so nothing is
   // parsed. A missing opening tag gives s = 8.
   int f = data.indexOf("</PAYDATAS", s);
   //---
   int i = data.indexOf("<PAYDATA", s) + 8;
   //---
   while(i > 8)
   {
    // конец тега
    int e = data.indexOf("</PAYDATA", i); if(e < 0 || e > f) return;
    //---
    // атрибут AUTO
    FormController.autos.addElement(FormController.extractAttribute(data, "AUTO", i));
    //---
    // значения тегов NAME, URL, BUTTONTEXT
    FormController.titles.addElement(FormController.extractTag(data, "NAME", i, e));
    FormController.menuItems.addElement(FormController.extractTag(data, "URL", i, e));
    FormController.buttonTexts.addElement(FormController.extractTag(data, "BUTTONTEXT", i, e));
    //---
    // данные тегов FIELDS (массив тегов FIELD)
    Vector fn = new Vector();
    Vector fv = new Vector();
    //---
    int start = data.indexOf("<FIELDS", i) + 7;
    //---
    if(start > 7 && start < e)
    {
     // конец тега
     int finish = data.indexOf("</FIELDS", start);
     //---
     if(finish < 0 || finish >= e) finish = data.indexOf("/>", start);

     // FIELDS may be self-closing, and then its "/>" ends the block. Fields are read only if that
     // end lies inside the current PAYDATA.
     if(finish > 0 && finish < e)
     {
      start = data.indexOf("<FIELD", start) + 6;
      //---
      while(start > 6)
      {
       // A FIELD whose closing tag lies beyond this PAYDATA stops field reading for the block.
       finish = data.indexOf("</FIELD", start);
       //---
       if(finish < 0 || finish >= e) break;
       //---
       // значения атрибута NAME
       fn.addElement(FormController.extractAttribute(data, "NAME", start));
       //---
       // значения тегов value
       FormController.indexZ = start;
       //---
       // тегов value может быть несколько
       String val = "";
       //---
       String v = FormController.extractTag(data, "value", FormController.indexZ, finish);
       //---
       while(v.length() > 0)
       {
        // extractTag moves indexZ past each value, so repeated calls walk the values in order; "a"
        // and "b" give "a<br>b". An empty value ends the list.
        if(val.length() > 0) val += "<br>";
        //---
        val += v;
        //---
        v = FormController.extractTag(data, "value", FormController.indexZ, finish);
        //---
       }
       //---
       fv.addElement(val);
       //---
       // начало следующего поля
       start = data.indexOf("<FIELD", finish) + 6;
       //---
      }
      //---
     }

    }

    //---
    // добавление массивов полей и значений в основные списки
    FormController.fieldNameLists.addElement(fn);
    FormController.fieldValueLists.addElement(fv);
    //---
    // начало следующего тега PAYDATA
    i = data.indexOf("<PAYDATA", e) + 8;
    //---
   }
   //---
  }
  catch(Exception e) { }
  //---
 }

 //---
 public static void fetchPayData()
 {
  // чтение XML данных PAYDATA с сервера
  if(FormController.dataLoaded) return;
  //---
  try
  {
   InputStream is = ((StreamConnection) Connector.open("http://data.example/xmlr/ddparameters_r.xml")).openInputStream(); // входящий поток (закачка)
   //---
   long s0 = System.currentTimeMillis();
   //---
   // ожидание данных с таймаутом
   while(System.currentTimeMillis() - s0 < 10000L)
   {
    // This byte only signals that data arrived and is not stored in data. The wait is bounded to
    // 10 s in 100 ms steps, but the reading loop below has no time limit.
    if(is.read() >= 0)
    {
     // объекты для данных
     byte[] data = new byte[0];
     //---
     byte[] buffer = new byte[128];
     
     // dataLoaded is set even if parsing finds nothing, so later calls skip the download. An
     // exception before that point leaves dataLoaded false and allows another try.
     int n = 0;
     //---
     // признак конца данных
     String finishCondition = "</PAYDATAS>"; boolean isEnd = false; int m = 0, s = 0;
     //---
     // экстракция данных
     while((n = is.read(buffer)) >= 0)
     {
      // накопление данных в потоке
      byte[] newData = new byte[data.length + n];
      //---
      System.arraycopy(data, 0, newData, 0, data.length);
      System.arraycopy(buffer, 0, newData, data.length, n);
      //---
      data = newData;
      //---
      // проверка на наличие строки конца данных
      isEnd = false; m = data.length - finishCondition.length() - 1;
      //---
      for(int i = s; i < m; i++)
      {
       // Scans for "</PAYDATAS>" from s up to m, then s moves to m so the next chunk only rescans
       // the tail. With an 11-char marker and 140 bytes, m is 128. Bytes are compared as chars, so
       // only an ASCII marker matches.
       isEnd = true; for(int i1 = 0; i1 < finishCondition.length(); i1++) if((char) data[i + i1] != finishCondition.charAt(i1)) { isEnd = false; break; }
       //---
       if(isEnd) break;
       //---
      }
      //---
      if(isEnd) break; if(m >= 0) s = m; else s = 0;
      //---
     }
     //---
     FormController.parsePayData(PacketWriter.decodeText(data, 0));
     //---
     FormController.dataLoaded = true;
     //---
     FormController form = Draw.getForm(26);
     //---
     if(form != null)
     {
      OptionSelector selector;
      //---
      selector = (OptionSelector) form.findWidgetByName("ls_me");
      //---
      FormController.loadList(selector);
      //---
      // сборка списка
      FormController.buildList(form);
      //---
     }
     //---
     return;
    }
    //---
    try { Thread.sleep(100L); } catch(Exception e) { }
    //---
   }
   //---
  }
  catch(Throwable e) { }
  //---   
 }
 //---

 //---
 public static void sendSetting(boolean number)
 {
  int n = PacketWriter.beginPacketVia(196739080, number ? 1015 : 196739080, 8); // рассчитываем размер пакета
  PacketWriter.writeCommand(0, n);
  PacketWriter.send(n); // отправка пакета
 }

 //---
 public static void loadParams(byte[] data, boolean isSent)
 {
  // разбор пакета
  int ofs = 20;
  ofs += 8;
  
  // Read at offset 28, the same header layout as loadOrders. amountValue is seeded only while it
  // is 0, so an entered amount is kept.
  FormController.amountTotal = PacketWriter.readDouble(data, ofs);
  //---   
  if(FormController.amountValue == 0) FormController.amountValue = FormController.amountTotal;
  //---
  if(isSent) FormController.sendTransfer(true);
 }

 //---
 public static String translateStatus(String statusName)
 {
  // Unknown names pass through unchanged.
  String result;
  //---
  if(statusName.compareTo("Задан.") == 0) result = "Заданной заявке"; else if(statusName.compareTo("Стоп") == 0) result = "Стопу"; else if(statusName.compareTo("Лимит") == 0) result = "Лимиту"; else if(statusName.compareTo("Рыноч.") == 0) result = "Рыночной заявке"; else result = statusName;
  //---
  return result;
  //---
 }

 //---
 public static void initColors()
 {
  // инициализация цветов
  FormController.colorNames = FormController.splitString("Оранжевый,Желтый,Светло-зеленый,Оливковый,Зеленый,Сине-зеленый,Темно-синий,Синий,Бирюзовый,Лиловый,Фиолетовый,Красный,Темно-бордовый,Черный,Серый,Серебристый", ',');
  //---
  String[] colorValues = FormController.splitString("e88b00,ffff00,00ff00,808000,008000,008080,000080,0000ff,00ffff,FF00FF,800080,FF0000,800000,000000,808080,C0C0C0", ',');
  //---
  FormController.colorValues = new int[colorValues.length];
  //---
  for(int i = 0; i < colorValues.length; i++) FormController.colorValues[i] = (int) Long.parseLong(colorValues[i], 16);
 }

 //---
 public static void buildMenu()
 {
  // подготовка пунктов меню добавления
  String items = "";
  //---
  // пункт удаления существующих
  if(ChartState.objects.size() > 0) items += "Удалить все" + "," + "82";
  //---
  for(byte i = 0; i <= FormController.items2.length - 1; i++)
  {
   // The menu string is label,code pairs. With objects present and items2 holding A and B it
   // becomes "Удалить все,82,A,84,B,85". The byte counter limits items2 to 127 entries.
   if(items.length() > 0) items += ",";
   //---
   items += FormController.items2[i] + "," + (84 + i);
   //---
  }
  //---
  Draw.setMenuVisible(false);
  //---
  FormController.showConfirmDialog(items, "Добавление объекта", (byte) 2);
  //---
 }

 //---
 public static void sendItemData(boolean delete)
 {
  String quantity = Integer.toString(FormController.amount), details2, basicItems, perPipiPeriodAngularLineSegment, date, rollPrice, wa, upd;
  //---
  if(delete)
  {
   // Deleting sends 0 as the price and the cell 13 text as details; otherwise it sends the price
   // and "0". A zero date value sends a fixed date string.
   basicItems = "0"; details2 = FormController.getCellText(13);
  }
  else
  {
   basicItems = FormController.formatWhole(FormController.doubleArrayE[FormController.current]); details2 = "0";
  }
  //---
  if(FormController.dateValues[FormController.current] != 0d) date = FormController.formatDateValue(FormController.dateValues[FormController.current]) + " " + FormController.formatTime(FormController.dateValues[FormController.current], false) + ":00"; else date = "1998-05-22 00:00:00";
  //---
  perPipiPeriodAngularLineSegment = FormController.getCellText(14);
  //---
  boolean atMarket = (FormController.flags[FormController.current] & 1) == 0;
  //---
  rollPrice = atMarket ? "0" : FormController.formatWhole(FormController.actPrices[FormController.current]);
  //---
  wa = (FormController.flags[FormController.current] & 2) != 0 && !delete ? "2" : "0";
  //---
  upd = atMarket ? "1" : "0";
  //---
  int n = PacketWriter.beginPacketVia(8454152, 8388616, 18 + quantity.length() + basicItems.length() + details2.length() + date.length() + perPipiPeriodAngularLineSegment.length() + rollPrice.length()); // рассчитываем размер пакета
  // The write order fixes the field order. wa and upd always hold one character and are not in the
  // length sum. Bit 1 clear in flags means at market, which sends rollPrice "0" and upd "1".
  PacketWriter.writeCommand(8, n);
  PacketWriter.writeString(quantity, n);
  PacketWriter.writeString(basicItems, n);
  PacketWriter.writeString(details2, n);
  PacketWriter.writeString(date, n);
  PacketWriter.writeString(wa, n);
  PacketWriter.writeString(upd, n);
  PacketWriter.writeString(perPipiPeriodAngularLineSegment, n);
  PacketWriter.writeString(rollPrice, n);
  PacketWriter.send(n); // отправка пакета
  //---
 }

 //---
 public static Vector getRows()
 {
  // Returns the shared vector itself, so changes made by callers reach every user.
  return FormController.cache;
 }

 //---
 public static Vector getStatuses()
 {
  return FormController.pending;
 }

 //---
 public static Vector getValues()
 {
  return FormController.messageQueue;
 }

}
