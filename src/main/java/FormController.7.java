import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class FormController extends Canvas {
   public static String version = "mf.3.32_432x240";
   public byte screenId = (byte)-1;
   private byte pendingScreenId = (byte)-1;
   public Vector items = null;
   public int offsetX;
   public int offsetY;
   public int width;
   public int height;
   /**
    * Sizes given as plain numbers are scaled by this value per mille.
    */
   public static int defaultTimeout = 1000;
   public static int lineHeight = parseIntOr("18", 18);
   public static int backgroundColor = 9618687;
   public static int borderWidth = 2;
   public static int borderWidth2 = 2;
   public static int anchorX = Integer.MIN_VALUE;
   public static int anchorY = Integer.MIN_VALUE;
   public static int mode = 2;
   public SoftKeyBar settings = null;
   public static int selectedIndex3;
   public TextItem header;
   private static FormController instance = null;
   public static byte defaultAction = 6;
   public static byte fontStyle = 6;
   private static Vector pending;
   public static boolean isLoading;
   public static long lastKeyTime;
   public static boolean confirmed;
   public short selectedIndex2 = -1;
   public boolean dirty3 = false;
   public static short commandCode;
   public static double autoKey;
   public static int currentId;
   public static String[] menuLabels;
   public static byte[] codes;
   public static byte[] indicatorTypes;
   public static String contactInfo;
   public static String[] instrumentNames;
   public static double[] pointSizes;
   public static int[] volumes;
   public static short[] spreads;
   public static String[] fieldValues;
   public static String[] itemCategories;
   public static boolean[] selectedFlags;
   public static int currentCount;
   public static int current;
   public static byte[] rowFlags;
   public static byte[] flags;
   public static int[] orderIds;
   public static String[][] accountNames;

   // Sizes an item from a command: W/w/D/d take a fraction of the screen width,
   // M resizes, R refers to an earlier column, a plain number is a scaled width.
   private static boolean applyCommand(CanvasItem item, String cmd, int index, int[] array) {
      if(cmd.length() > 0 && (cmd.charAt(0) == 119 || cmd.charAt(0) == 87 || cmd.charAt(0) == 68 || cmd.charAt(0) == 100) && cmd.charAt(2) == 47) {
         boolean startCell = cmd.charAt(0) == 119 || cmd.charAt(0) == 100;
         // The fraction is the digit after the letter over the digit after the '/'. Lowercase
         // forms first take two line heights off the 432 width. With lineHeight 18, "w2/3" gives
         // (432 - 36) * 2 / 3 = 264, and "W1/2" gives 216.
         int width = (432 - (lineHeight << 1) * (startCell?1:0)) * parseIntOr(new StringBuffer().append("").append(cmd.charAt(1)).toString(), 0) / parseIntOr(new StringBuffer().append("").append(cmd.charAt(3)).toString(), 1);
         // An optional sixth character pair adjusts the width by one digit: "W1/2-4" gives 212,
         // and "W1/2+4" gives 220.
         if(cmd.length() > 5) {
            if(cmd.charAt(4) == 45) {
               width -= parseIntOr(new StringBuffer().append("").append(cmd.charAt(5)).toString(), 0);
            } else if(cmd.charAt(4) == 43) {
               width += parseIntOr(new StringBuffer().append("").append(cmd.charAt(5)).toString(), 0);
            }
         }

         // D and d turn the result into a right edge, so the width is measured from item.x.
         // Lowercase adds one line height back first. "D1/2" with item.x = 100 gives 216 - 100 =
         // 116.
         if(cmd.charAt(0) == 68 || cmd.charAt(0) == 100) {
            width = width + (startCell?lineHeight:0) - item.x;
         }

         item.setContentWidth(width);
         return true;
      } else if(cmd.charAt(0) == 77) {
         item.onResize(parseIntOr(cmd.substring(1), 0));
         return true;
      } else {
         if(cmd.charAt(0) == 82) {
            int back = cmd.length() > 1? parseIntOr(new StringBuffer().append("").append(cmd.charAt(1)).toString(), 0):0;
            // R takes its right edge from array two slots back, plus one more slot per step in the
            // optional digit. With index 5, "R1" reads array[2]. If that slot would fall below
            // zero, the command is not handled.
            if(index - 2 - back >= 0) {
               item.setContentWidth(array[index - 2 - back] - item.x);
               return true;
            }
         } else {
            int value = parseIntOr(cmd, 0);
            if(value > 0) {
               // The plain number is scaled per mille by defaultTimeout, so 1000 leaves it
               // unchanged and 1500 turns "100" into 150. Zero, negative or unparsable values are
               // not handled.
               item.setContentWidth(value * defaultTimeout / 1000);
               return true;
            }
         }

         // False tells the caller the command did not size the item.
         return false;
      }
   }

   public static FormController buildMenu(FormController form) {
      if(form.screenId == 5) {
         int imageId = 46;
         int iconHeight = 0;
         int iconWidth = 0;
         int fontHeight = Draw.getFontHeight(borderWidth);
         String[] labels = splitString("Котировки,Графики,Сделка,Открытые позиции,Закрытые позиции,Новости,Заявки\bпо заданной цене,Журнал сделок,Совокуп-<br>ная позиция,Состояние счёта,Сигнал,Чат,О компании,Выход", ',');

         byte index;
         // This first pass visits every icon pair (46, 48, ... 72) to find the largest icon. All
         // cells then share one size.
         for(index = 13; index >= 0; --index) {
            Image icon = Draw.getImage(imageId + (index << 1));
            iconHeight = Math.max(iconHeight, icon.getHeight());
            iconWidth = Math.max(iconWidth, icon.getWidth());
         }

         // The gap splits the width left after three icon columns. Width 240 with 48-pixel icons
         // gives (240 - 144) / 6 = 16, and a margin of 3.
         int gap = (form.getWidth() - 3 * iconWidth) / 6;
         int margin = gap / 5;
         int column = 0;
         int x = margin;
         int y = 4 + margin;
         int rowHeight = 0;

         for(index = 1; index < 15; ++index) {
            TextItem item = new TextItem(labels.length > index - 1?labels[index - 1]:"", x, y);
            item.boxed = true;
            // The second image of the pair marks the entry whose position matches commandCode,
            // which uses the same 0-based numbering as onMenuSelect.
            if(index - 1 == commandCode) {
               item.iconIndex = -imageId + 1;
               item.focusIconIndex = -imageId + 1;
            } else {
               item.iconIndex = -imageId;
               item.focusIconIndex = -imageId;
            }

            item.setFont(borderWidth - 128);
            item.defaultStyle = item.currentStyle();
            item.name = new StringBuffer().append("m").append(index).toString();
            switch(index) {
            case 1:
               item.targetId = 20;
               break;
            case 2:
               item.targetId = 22;
               break;
            case 3:
               item.targetId = 52;
               break;
            case 4:
               item.targetId = 51;
               break;
            case 5:
               item.targetId = 53;
               break;
            default:
               // Entries 6 to 14 map to target ids 1 to 9.
               item.targetId = (short)(index - 5);
            }

            item.clickable = true;
            form.addWidget(item, (byte)1);
            // Width must be set before layoutLines, because the line count wraps to it and feeds
            // the cell height.
            item.setContentWidth(iconWidth + 2 * gap - margin * 2);
            item.horizontalAlign = 1;
            item.verticalAlign = 16;
            item.layoutLines(true, false, 0);
            int itemHeight = iconHeight + item.lines.size() * fontHeight;
            item.setContentHeight(itemHeight);
            if(rowHeight < itemHeight) {
               rowHeight = itemHeight;
            }

            imageId += 2;
            if(++column >= 3) {
               column = 0;
               x = margin;
               // A row is as tall as its tallest cell. After three cells the next row starts below
               // it.
               y += rowHeight + 2 * margin;
               rowHeight = 0;
            } else {
               x += iconWidth + 2 * gap;
            }
         }
      }

      return form;
   }

   public void relayout() {
      int top = 0;

      for(int index = 0; index < this.items.size(); ++index) {
         CanvasItem item = (CanvasItem)this.items.elementAt(index);
         if(item.enabled) {
            // Enabled items are stacked top to bottom, each raised by its own shift. Disabled
            // items sit at 0 and take no space.
            item.y = top - item.shift;
            top = item.y + item.fullHeight();
         } else {
            item.y = 0;
            // A hidden item cannot keep the selection, so it moves on to the next selectable item.
            if(index == this.selectedIndex2) {
               this.select(this.nextSelectable());
            }
         }
      }

      // If no item is selected after layout, the first selectable one is chosen.
      if(this.selectedIndex2 < 0) {
         this.select(this.firstSelectable());
      }

   }

   public static void refreshEditors(FormController form) {
      if(form == null) {
         return;
      }

      int count = form.items.size();

      for(int index = 0; index < count; ++index) {
         CanvasItem item = (CanvasItem)form.items.elementAt(index);
         if(item.kind == 4) {
            ((OptionSelector)item).reset();
         }
      }

   }

   public static void applyCheckboxes(FormController form) {
      int count = form.items.size();

      for (int pass = 0; pass < 2; ++pass)
         for (int i = 0; i < count; ++i) {
            CanvasItem ci = (CanvasItem) form.items.elementAt(i);

            // Unchecked boxes apply in the first pass and checked ones in the second. The checked
            // boxes' applyItems therefore always run after every unchecked one.
            if (ci.kind == 3
                 && (((CheckBoxItem) ci).checked == false && pass == 0
                  || ((CheckBoxItem) ci).checked == true && pass == 1))
               ((CheckBoxItem) ci).applyItems();
         }
   }

   public static String getTextValue(FormController form, String name) {
      if(form == null) {
         return "";
      } else {
         CanvasItem item = form.findWidgetByName(name);
         if(item == null) {
            return "";
         } else {
            return item.kind == 2?((TextInputScreen)item).getText():"";
         }
      }
   }

   public static byte getByteValue(FormController form, String name) {
      if(form == null) {
         return (byte)-1;
      } else {
         CanvasItem item = form.findWidgetByName(name);
         if(item == null) {
            return (byte)-1;
         } else {
            return item.kind == 4?((OptionSelector)item).getSelectedIndex():(byte)-1;
         }
      }
   }

   public static String getOptionValue(FormController form, String name) {
      if(form == null) {
         return null;
      } else {
         CanvasItem item = form.findWidgetByName(name);
         if(item == null) {
            return null;
         } else {
            // The value is null when the form or name is missing, but empty for a widget of
            // another kind, so callers can tell the two cases apart.
            return item.kind == 4?((OptionSelector)item).getSelectedText():"";
         }
      }
   }

   public static String getLabel(FormController form, String name) {
      if(form == null) {
         return "";
      } else {
         CanvasItem item = form.findWidgetByName(name);
         if(item == null) {
            return "";
         } else {
            return item.kind == 1?((TextItem)item).getText():"";
         }
      }
   }

   public static int getCheckState(FormController form, String name) {
      if(form == null) {
         return -1;
      } else {
         CanvasItem item = form.findWidgetByName(name);
         if(item == null) {
            return -1;
         } else if(item.kind == 3) {
            if(((CheckBoxItem)item).checked) {
               return 1;
            }

            return 0;
         } else {
            return -1;
         }
      }
   }

   public static boolean setText(FormController form, String name, String value) {
      if(form == null) {
         return false;
      } else {
         CanvasItem item = form.findWidgetByName(name);
         if(item == null) {
            return false;
         } else if(item.kind == 2) {
            ((TextInputScreen)item).text = value == null?"":value;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * The flag is written to enabled as given, so true shows the items. Unknown names are skipped,
    * and layout runs once after all names.
    */
   public static void setHidden(FormController form, String names, boolean enabled) {
      String[] parts = splitString(names, ',');

      for(int index = 0; index < parts.length; ++index) {
         CanvasItem item = form.findWidgetByName(parts[index]);
         if(item != null) {
            item.enabled = enabled;
         }
      }

      form.relayout();
   }

   public static boolean setItemText(FormController form, String name, String value) {
      if(form == null) {
         return false;
      } else {
         CanvasItem item = form.findWidgetByName(name);
         if(item == null) {
            return false;
         } else if(item.kind == 1) {
            int oldHeight = item.fullHeight();
            ((TextItem)item).text = value;
            // Only multi-line text is re-wrapped, and the form is laid out again only when its
            // height changed.
            if(((TextItem)item).isMultiLine()) {
               ((TextItem)item).layoutLines(true, ((TextItem)item).enabled2, 0);
               ((TextItem)item).updateHeight();
               if(oldHeight != item.fullHeight()) {
                  form.relayout();
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public static boolean setOptionIndex(FormController form, String name, byte value) {
      if(form == null) {
         return false;
      } else {
         CanvasItem item = form.findWidgetByName(name);
         if(item == null) {
            return false;
         } else if(item.kind == 4) {
            ((OptionSelector)item).setSelectedIndex(value);
            return true;
         } else {
            return false;
         }
      }
   }

   public static boolean setChecked(FormController form, String name, boolean value) {
      if(form == null) {
         return false;
      } else {
         CanvasItem item = form.findWidgetByName(name);
         if(item == null) {
            return false;
         } else if(item.kind == 3) {
            ((CheckBoxItem)item).setChecked(value);
            return true;
         } else {
            return false;
         }
      }
   }

   public static String getInstrumentName(boolean full, int index) {
      // Out-of-range or unselected entries give an empty name. selectedFlags and itemCategories
      // must be at least as long as fieldValues.
      if(index >= 0 && index < fieldValues.length) {
         if(!selectedFlags[index]) {
            return "";
         } else {
            return full?fieldValues[index]:itemCategories[index];
         }
      } else {
         return "";
      }
   }

   public static void onMenuSelect(short code) {
      // The busy state is cleared before any screen opens. Code 13 quits without opening a screen,
      // and unknown codes do nothing.
      Draw.setBusy(false);
      int screen = -1;
      switch(code) {
      case 0:
         screen = 6;
         break;
      case 1:
         screen = 29;
         break;
      case 2:
         screen = 8;
         break;
      case 3:
         screen = 12;
         break;
      case 4:
         screen = 17;
         break;
      case 5:
         screen = 28;
         break;
      case 6:
         screen = 19;
         break;
      case 7:
         screen = 15;
         break;
      case 8:
         screen = 22;
         break;
      case 9:
         screen = 23;
         break;
      case 10:
         screen = 69;
         break;
      case 11:
         screen = 73;
         break;
      case 12:
         screen = 80;
         break;
      case 13:
         ForexMIDlet.quit();
      }

      if(screen >= 0) {
         openScreen((byte)screen);
      }

   }

   public static boolean confirmClose() {
      // True is returned only when the close dialog with action 6 was opened. If no position is
      // selected, an info dialog is shown and false is returned.
      if(current < currentCount && current >= 0) {
         String text = buildOrderText(0.0D);
         if(text.length() > 0) {
            createDialog("Закрытие позиции", text, "Да", "Нет", (byte)6);
            return true;
         }
      } else {
         createDialog("Информация", "Не выбрана открытая позиция", "Ok", "", (byte)-1);
      }

      return false;
   }

   public static String buildOrderText(double price) {
      if(current >= currentCount || current < 0) {
         return "";
      } else {
         // Bit value 4 in flags marks a sell position.
         int sell = (flags[current] & 4) != 0?1:0;
         byte instrument = rowFlags[current];
         double marketPrice = pointSizes[instrument];
         String action = "Купить";
         if(sell != 0) {
            action = "Продать";
            // For a sell the price is pointSizes * volumes, and for a buy the spread is added
            // first. With point 0.0001, volume 12500 and spread 3, sell is 1.25 and buy is 1.2503.
            marketPrice *= volumes[instrument];
         } else {
            marketPrice = (double)(volumes[instrument] + spreads[instrument]) * marketPrice;
         }

         String tmpl = "Вы хотите %2 %3 %4 по цене %5 и закрыть позицию № %1?";
         // This call also sets currentId and autoKey, which later code may read. A positive price
         // overrides the market price.
         currentId = orderIds[current];
         tmpl = replaceFirst(tmpl, "%1", Integer.toString(currentId));
         tmpl = replaceFirst(tmpl, "%2", action);
         tmpl = replaceFirst(tmpl, "%3", getCellText(3));
         tmpl = replaceFirst(tmpl, "%4", replaceFirst(instrumentNames[instrument], "/", " за "));
         autoKey = price > 0.0D?price:marketPrice;
         return replaceFirst(tmpl, "%5", formatWhole(autoKey));
      }
   }

   public static int indexOfCode(byte code) {
      for(int index = 0; index < codes.length; ++index) {
         if(codes[index] == code) {
            return index;
         }
      }

      // A missing code also gives 0, which looks the same as a match at slot 0.
      return 0;
   }

   private static void removeRow(int row) {
      // Every parallel indicator array must move together, or rows get out of step. Only one slot
      // is copied, row + 1 must exist, and the source slot is left as is.
      indicatorTypes[row] = indicatorTypes[row + 1];
      Indicators.kinds[row] = Indicators.kinds[row + 1];
      Indicators.instruments[row] = Indicators.instruments[row + 1];
      Indicators.periods[row] = Indicators.periods[row + 1];
      Indicators.shifts[row] = Indicators.shifts[row + 1];
      Indicators.colors[row] = Indicators.colors[row + 1];
      Indicators.lineStyles[row] = Indicators.lineStyles[row + 1];
      Indicators.lineWidths[row] = Indicators.lineWidths[row + 1];
      Indicators.priceTypes[row] = Indicators.priceTypes[row + 1];
      Indicators.methods[row] = Indicators.methods[row + 1];
      Indicators.levels[row] = Indicators.levels[row + 1];
      Indicators.captions[row] = Indicators.captions[row + 1];
      Indicators.visible[row] = Indicators.visible[row + 1];
      Indicators.values[row] = Indicators.values[row + 1];
   }
}
