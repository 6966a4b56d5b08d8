import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class FormController extends Canvas {

  public byte formId = -1;
  private byte selectedChoice = -1;
  public Vector items = null;
  public int cursorX;
  public static int lineHeight = parseNumber("18", 18);
  private int[] paletteBuffer = null;
  public static int dragX = Integer.MIN_VALUE;
  public static int verticalOffset;
  public static int[] rgbImageBuffer = null;
  private static FormController instance = null;
  public static boolean isLoading;
  public static boolean needsRedraw;
  public short responsePos = -1;
  public int verticalMode = 0;
  public boolean acceptable = false;
  public static short savedState;
  public static double currentPrice;

  // number of active indicators
  public static byte indicatorCount;
  public static String[] indicatorNames;
  public static byte[] menuIndicatorTypes;
  // indicator type per slot, 0 marks a free slot
  public static byte[] indicatorTypes;

  // point being edited on the selected figure
  private static double editedX;
  private static double editedY;

  public static int accessLevel;
  public static String login;
  public static String password;
  public static String depositLogin;
  public static String depositPassword;
  public static String depositEmail;
  public static String depositFirstName;
  public static String depositLastName;
  public static String depositCountry;
  public static boolean depositCompany;
  public static String depositPhone;
  public static boolean depositPhoneCheck;
  public static String regBirthDate;
  public static String regPassportNumber;
  public static String regCountry;
  public static String regCorrAccount;
  public static String regWallet;
  public static String regLastName;
  public static String regFirstName;
  public static String regRecipient;
  public static String regPostIndex;
  public static String regCity;
  public static String regRegion;
  public static String regLogin;
  public static String regPassword;
  public static String regPhonePassword;
  public static String regPasswordRepeat;
  public static String regPhonePasswordRepeat;
  public static byte spRasch;
  public static byte wmType;
  public static String regPassportSeries;
  public static String regPassportIssuer;
  public static String regPassportDate;
  public static boolean regIsResident;
  public static String regAccount;
  public static String regBank;
  public static String regBik;
  public static String regInn;
  public static String regSurname;
  public static String regAddress;
  public static String regPhone;
  public static String regEmail;
  public static final short[] profileCodes;
  public static byte selectedProfile;
  public static int[] listIds;
  public static boolean[] listChecked;
  public static int thirdSetting;
  public static int auxValue;
  public static byte firstSetting;
  public static byte secondSetting;
  public static boolean settingFlag;

  // used to sync changes of indicator data
  public static final Object lock;
  public static boolean[] toggleFlags;

  private static void applyPointPrice(FormController form, int field, int target) {
    double oldValue;
    if (target == 1) {
      oldValue = Chart.selectedFigure.y1;
    } else if (target == 2) {
      oldValue = Chart.selectedFigure.y2;
    } else if (target == 3) {
      oldValue = Chart.selectedFigure.y3;
    } else {
      oldValue = editedY;
    }
    double newValue = parseDouble(fieldText(form, "e_pr" + field), oldValue);
    if (Chart.selectedFigure.scaleMode < 0) {
      newValue *= Chart.priceScale;
    }
    Chart.selectedFigure.moveBy(0.0, newValue - oldValue);
    if (target == 1) {
      Chart.selectedFigure.y1 = newValue;
    } else if (target == 2) {
      Chart.selectedFigure.y2 = newValue;
    } else if (target == 3) {
      Chart.selectedFigure.y3 = newValue;
    } else {
      editedY = newValue;
    }
  }

  private static void applyPoint(FormController form, int field, int target) {
    applyPointTime(form, field, target);
    applyPointPrice(form, field, target);
  }

  private static void applyColor(FormController form) {
    Chart.selectedFigure.setColor(listIndex(form, "ls_clr"));
  }

  private static void applyFill(FormController form) {
    Chart.selectedFigure.filled = checkState(form, "ch_f") != 0;
  }

  private static void applyLevels(FormController form, double[] levels) {
    for (int i = 0; i < levels.length; i++) {
      levels[i] = round(parseDouble(fieldText(form, "e_l" + (i + 1)), levels[i]), 2);
    }
  }

  // copies the edited values back into the selected figure
  private static void applyFigure(FormController form) {
    if (Chart.selectedFigure == null) {
      return;
    }
    switch (Chart.selectedFigure.getType()) {
      case 1:
        applyPointTime(form, 1, 1);
        break;
      case 2:
        applyPointPrice(form, 1, 1);
        break;
      case 5:
        applyFill(form);
        // falls through
      case 3:
      case 7:
        applyPoint(form, 1, 1);
        applyPoint(form, 2, 2);
        break;
      case 4:
        applyFill(form);
        applyPoint(form, 1, 1);
        applyPoint(form, 2, 2);
        applyPoint(form, 3, 3);
        break;
      case 6:
        applyFill(form);
        applyPoint(form, 1, 4);
        if (editedX != Chart.selectedFigure.x2 && editedY != Chart.selectedFigure.y2) {
          Chart.selectedFigure.reshape(Chart.selectedFigure.x2, Chart.selectedFigure.y2, Chart.selectedFigure.x1,
              Chart.selectedFigure.y1, editedX, editedY);
        }
        applyPoint(form, 2, 4);
        if (editedX != Chart.selectedFigure.x1 && editedY != Chart.selectedFigure.y1) {
          Chart.selectedFigure.reshape(Chart.selectedFigure.x1, Chart.selectedFigure.y1, Chart.selectedFigure.x2,
              Chart.selectedFigure.y2, editedX, editedY);
        }
        break;
      case 10:
        applyPoint(form, 3, 3);
        // falls through
      case 8:
        Chart.selectedFigure.extendLines = checkState(form, "ch_el") != 0;
        Chart.selectedFigure.spMode = checkState(form, "ch_sp") == 1;
        // falls through
      case 9:
      case 11:
        applyPoint(form, 1, 1);
        applyPoint(form, 2, 2);
        applyLevels(form, Chart.selectedFigure.levels);
        break;
      case 12:
        applyPoint(form, 1, 1);
        applyPoint(form, 2, 2);
        applyPoint(form, 3, 3);
        applyLevels(form, Chart.selectedFigure.levels);
        Chart.selectedFigure.extendLines = checkState(form, "ch_el") != 0;
        break;
      case 13:
      case 15:
        applyPoint(form, 1, 1);
        applyPoint(form, 2, 2);
        applyPoint(form, 3, 3);
        Chart.selectedFigure.extendLines = checkState(form, "ch_el") != 0;
        break;
      case 14:
        applyPoint(form, 1, 1);
        applyPoint(form, 2, 2);
        Chart.selectedFigure.extendLines = checkState(form, "ch_el") != 0;
        break;
      default:
        break;
    }
    applyColor(form);
    showForm((byte) 29);
  }

  public static void saveIndicators() {
    ByteArrayOutputStream stream = null;
    DataOutputStream out = null;
    try {
      stream = new ByteArrayOutputStream();
      out = new DataOutputStream(stream);
      out.writeByte(indicatorCount);
      for (int i = 0; i < indicatorTypes.length; i++) {
        if (indicatorTypes[i] > 0) {
          out.writeByte(indicatorTypes[i]);
          out.writeShort(Chart.period1[i]);
          out.writeShort(Chart.period2[i]);
          out.writeShort(Chart.period3[i]);
          out.writeShort(Chart.period4[i]);
          out.writeFloat(Chart.factor1[i]);
          out.writeFloat(Chart.factor2[i]);
        }
      }
      byte[] data = stream.toByteArray();
      RecordStore store = RecordStore.openRecordStore("indicators", true);
      try {
        if (store.getNumRecords() != 0) {
          store.setRecord(1, data, 0, data.length);
        } else {
          store.addRecord(data, 0, data.length);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      // indicators stay unsaved
    } finally {
      try {
        if (out != null) {
          out.close();
        }
        if (stream != null) {
          stream.close();
        }
      } catch (IOException e) {}
    }
  }

  public static void saveForm(FormController form) {
    saveFormRecord(form, -1);
  }

  // stores the form's field values; a non-negative index is appended to the record store name
  public static void saveFormRecord(FormController form, int index) {
    if (form.formId >= 0 && form.formId < formNames.length) {
      ByteArrayOutputStream stream = null;
      DataOutputStream out = null;
      try {
        stream = new ByteArrayOutputStream();
        out = new DataOutputStream(stream);
        switch (form.formId) {
          case 0:
            out.writeUTF(login = fieldText(form, "e_login"));
            out.writeUTF(password = fieldText(form, "e_passw"));
            out.writeInt(accessLevel = listIndex(form, "ls_access"));
            break;
          case 3:
            out.writeUTF(depositLogin = fieldText(form, "e_d_login"));
            out.writeUTF(depositPassword = fieldText(form, "e_d_pass"));
            out.writeUTF(depositEmail = fieldText(form, "e_d_mail"));
            out.writeUTF(depositFirstName = fieldText(form, "e_d_fname"));
            out.writeUTF(depositLastName = fieldText(form, "e_d_lname"));
            out.writeUTF(depositCountry = fieldText(form, "e_d_country"));
            out.writeBoolean(depositCompany = checkState(form, "chk_d_comp") == 1);
            out.writeUTF(depositPhone = fieldText(form, "e_d_ph"));
            out.writeBoolean(depositPhoneCheck = checkState(form, "chk_d_ph") == 1);
            break;
          case 4:
            out.writeByte(0);
            out.writeByte(spRasch = listIndex(form, "ls_sp_rasch"));
            out.writeByte(wmType = listIndex(form, "ls_wm_type"));
            out.writeUTF(regBirthDate = fieldText(form, "e_r_birth"));
            out.writeUTF(regPassportSeries = fieldText(form, "e_r_passser"));
            out.writeUTF(regPassportNumber = fieldText(form, "e_r_passnum"));
            out.writeUTF(regPassportIssuer = fieldText(form, "e_r_passprov"));
            out.writeUTF(regPassportDate = fieldText(form, "e_r_passdate"));
            out.writeBoolean(regIsResident = checkState(form, "chk_r_isrf") != 0);
            out.writeUTF(regCountry = fieldText(form, "e_r_country"));
            out.writeUTF(regBank = fieldText(form, "e_r_bank"));
            out.writeUTF(regBik = fieldText(form, "e_r_bik"));
            out.writeUTF(regCorrAccount = fieldText(form, "e_r_kor"));
            out.writeUTF(regWallet = fieldText(form, "e_r_wm"));
            out.writeUTF(regInn = fieldText(form, "e_r_inn"));
            out.writeUTF(regLastName = fieldText(form, "e_r_lastname"));
            out.writeUTF(regFirstName = fieldText(form, "e_r_firstname"));
            out.writeUTF(regSurname = fieldText(form, "e_r_surname"));
            out.writeUTF(regAccount = fieldText(form, "e_r_schet"));
            out.writeUTF(regRecipient = fieldText(form, "e_r_rec"));
            out.writeUTF(regPostIndex = fieldText(form, "e_r_index"));
            out.writeUTF(regAddress = fieldText(form, "e_r_address"));
            out.writeUTF(regCity = fieldText(form, "e_r_city"));
            out.writeUTF(regRegion = fieldText(form, "e_r_region"));
            out.writeUTF(regLogin = fieldText(form, "e_r_login"));
            out.writeUTF(regPassword = fieldText(form, "e_r_pass"));
            out.writeUTF(regPhonePassword = fieldText(form, "e_r_telpass"));
            out.writeUTF(regPasswordRepeat = fieldText(form, "e_r_repass"));
            out.writeUTF(regPhonePasswordRepeat = fieldText(form, "e_r_retelpass"));
            out.writeUTF(regPhone = fieldText(form, "e_r_tel"));
            out.writeUTF(regEmail = fieldText(form, "e_r_mail"));
            break;
          case 7:
            {
              collectListSelection(form);
              out.writeInt(listChecked.length);
              // at least one entry stays checked
              boolean noneChecked = true;
              for (int i = 0; i < listChecked.length; i++) {
                if (listChecked[i]) {
                  noneChecked = false;
                  break;
                }
              }
              if (noneChecked) {
                listChecked[0] = true;
              }
              for (int i = 0; i < listChecked.length; i++) {
                out.writeInt(listIds[i]);
                out.writeBoolean(listChecked[i]);
              }
              byte choice = listIndex(form, "l_r_p");
              if (choice >= 0 && choice < profileCodes.length) {
                selectedProfile = choice;
              }
              out.writeByte(choice);
              break;
            }
          case 30:
            out.writeByte(firstSetting);
            out.writeByte(secondSetting);
            out.writeByte(thirdSetting);
            out.writeByte(settingFlag ? 1 : 0);
            break;
          case 71:
            for (int i = 0; i < 8; i++) {
              out.writeBoolean(toggleFlags[i] = checkState(form, "chk_t" + i) == 1);
            }
            break;
          default:
            break;
        }
        byte[] data = stream.toByteArray();
        String suffix = "";
        if (index >= 0) {
          suffix = "" + index;
        }
        RecordStore store = RecordStore.openRecordStore(formNames[form.formId] + suffix, true);
        try {
          if (store.getNumRecords() != 0) {
            store.setRecord(1, data, 0, data.length);
          } else {
            store.addRecord(data, 0, data.length);
          }
        } finally {
          store.closeRecordStore();
        }
      } catch (Exception e) {
        // form values stay unsaved
      } finally {
        try {
          if (out != null) {
            out.close();
          }
          if (stream != null) {
            stream.close();
          }
        } catch (IOException e) {}
      }
    }
  }

  public static void showAddIndicatorMenu() {
    int canAddType4 = 1;
    int separateCount = 0;
    for (int i = 0; i < indicatorTypes.length; i++) {
      if (Chart.isSeparatePane(indicatorTypes[i])) {
        separateCount++;
      }
      if (indicatorTypes[i] == 4) {
        canAddType4 = 0;
      }
    }
    // at most two indicators with a pane of their own
    int paneAvailable = separateCount < 2 ? 1 : 0;
    String menu = "\u041e\u0442\u043c\u0435\u043d\u0430,10";
    for (byte type = 1; type <= indicatorNames.length; type++) {
      if ((type != 4 || canAddType4 != 0) && (!Chart.isSeparatePane(menuIndicatorTypes[type - 1]) || paneAvailable != 0)) {
        if (menu.length() > 0) {
          menu = menu + ",";
        }
        menu = menu + indicatorNames[type - 1] + "," + (100 + type - 1);
      }
    }
    if (menu.length() > 0) {
      Navigator.update(false);
      showMenu(menu, "\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0438\u043d\u0434\u0438\u043a\u0430\u0442\u043e\u0440\u0430",
          (byte) 3);
    } else {
      Navigator.close();
    }
  }

  private static void clearIndicators() {
    for (int i = 0; i < 5; i++) {
      Chart.indicatorReady[i] = false;
      Chart.indicatorPoints[i] = null;
      Chart.indicatorValues[i] = null;
    }
    indicatorCount = 0;
    for (int i = 0; i < indicatorTypes.length; i++) {
      indicatorTypes[i] = 0;
    }
    Chart.resetIndicators();
    refreshForm(Navigator.getForm(29));
    Navigator.update(true);
    saveIndicators();
  }

  private static void deleteIndicator(int slot) {
    if (slot >= 0 && slot < indicatorTypes.length && indicatorTypes[slot] > 0) {
      for (int i = slot; i < indicatorCount - 1; i++) {
        shiftIndicator(i);
      }
      Chart.removeIndicator(slot);
      indicatorTypes[indicatorCount - 1] = 0;
      Chart.indicatorReady[indicatorCount - 1] = false;
      Chart.indicatorPoints[indicatorCount - 1] = null;
      Chart.indicatorValues[indicatorCount - 1] = null;
      indicatorCount--;
      refreshForm(Navigator.getForm(29));
      Navigator.update(true);
      saveIndicators();
    }
  }

  // puts the indicator into the first free slot with its default parameters
  private static void addIndicator(byte type) {
    for (int i = 0; i < indicatorTypes.length; i++) {
      if (indicatorTypes[i] == 0) {
        indicatorTypes[i] = type;
        Chart.indicatorPoints[i] = null;
        Chart.indicatorValues[i] = null;
        Chart.indicatorReady[i] = false;
        indicatorCount++;
        resetIndicatorParams(i);
        switch (indicatorTypes[i]) {
          case 1:
            Chart.period1[i] = 14;
            break;
          case 2:
            Chart.period1[i] = 1;
            Chart.period2[i] = 10;
            Chart.factor1[i] = 2.0F;
            break;
          case 3:
            Chart.period1[i] = 20;
            Chart.factor1[i] = -100.0F;
            Chart.factor2[i] = 100.0F;
            break;
          case 5:
          case 6:
            Chart.period1[i] = 10;
            break;
          case 7:
            Chart.period1[i] = 12;
            Chart.period2[i] = 26;
            Chart.period3[i] = 9;
            break;
          case 8:
            Chart.factor1[i] = 0.02F;
            break;
          case 9:
            Chart.period1[i] = 14;
            Chart.period2[i] = 70;
            Chart.period3[i] = 30;
            break;
          case 10:
            Chart.period1[i] = 10;
            break;
          case 11:
            Chart.period1[i] = 20;
            Chart.period2[i] = 10;
            Chart.period3[i] = 25;
            Chart.period4[i] = 75;
            break;
          case 12:
            Chart.period1[i] = 20;
            break;
          case 15:
            Chart.period1[i] = 21;
            Chart.factor1[i] = 9.0F;
            Chart.period2[i] = 50;
            Chart.period3[i] = 7;
            Chart.period4[i] = 11;
            break;
          case 17:
            Chart.period1[i] = 14;
            break;
          case 19:
            Chart.period1[i] = 3;
            Chart.period2[i] = 13;
            break;
          case 20:
            Chart.period1[i] = 9;
            Chart.period2[i] = 70;
            Chart.period3[i] = -70;
            break;
          case 21:
            Chart.period1[i] = 13;
            Chart.factor1[i] = 0.7F;
            Chart.factor2[i] = 0.3F;
            break;
          case 22:
          case 23:
            Chart.period1[i] = 14;
            break;
          case 24:
            Chart.period1[i] = 3;
            Chart.period2[i] = 13;
            break;
          case 26:
            Chart.period1[i] = 9;
            Chart.period2[i] = 26;
            Chart.period3[i] = 52;
            break;
          case 27:
            Chart.period1[i] = 14;
            Chart.period2[i] = 0;
            break;
          case 29:
            Chart.period1[i] = 20;
            Chart.factor1[i] = 0.7F;
            Chart.factor2[i] = 0.7F;
            break;
          case 30:
            Chart.period1[i] = 20;
            break;
          case 31:
            Chart.period1[i] = 4;
            Chart.period2[i] = 6;
            break;
          case 32:
          case 33:
            Chart.period1[i] = 50;
            break;
          case 34:
            Chart.period1[i] = 28;
            Chart.period2[i] = 5;
            break;
          case 35:
            Chart.period1[i] = 18;
            break;
          case 36:
            Chart.period1[i] = 7;
            Chart.period2[i] = 14;
            Chart.period3[i] = 28;
            break;
          default:
            break;
        }
        synchronized (lock) {
          Chart.recalculate(-1, i);
        }
        refreshForm(Navigator.getForm(29));
        Navigator.update(true);
        saveIndicators();
        return;
      }
    }
  }
}
