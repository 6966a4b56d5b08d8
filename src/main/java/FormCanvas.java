import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class FormCanvas extends Canvas {

	public byte screenId = -1;
	public Vector items = null;
	public int width;
	public static int defaultInterval = 1000;
	public static int textSize = parseIntOr("18", 18);
	public static int highlightColor = 9618687;
	/**
	 * Integer.MIN_VALUE serves as the unset marker, so it cannot also be used as a real value.
	 */
	public static int unsetValue = Integer.MIN_VALUE;
	public SoftKeyBar settings = null;
	public static int posX;
	public static int posY;
	public static int areaWidth;
	public static int areaHeight;
	public static int offsetX;
	public static int offsetY;
	public static int lineSpacing = 4;
	public static byte defaultAction = 6;
	public static byte fontStyle = 6;
	public static int selectedIndex = 0;
	private static Vector messageQueue;
	public static boolean isLoading;
	public static int headerHeight;
	public static byte activeIndex;
	public int scrollOffset = 0;
	public int bufferWidth;
	public int bufferHeight;
	public int bodyHeight;
	public static short commandCode;
	public static double currentPrice;
	public static int currentId;
	public static String[] menuLabels;
	public static byte[] codes;
	private static short currentSlot;
	private static double pendingTimestamp;
	public static int minIndex;
	public static int maxIndex;
	public static String errorText;
	public static String password;
	public static String depositLogin;
	public static String addressInput;
	public static String cityInput;
	public static String depositFirstName;
	public static String countryCode;
	public static String billingId;
	public static String fontName;
	public static String lastName;
	public static String firstName;
	public static String hintText;
	public static String country;
	public static String city2;
	public static String helpText;
	public static String emailConfirmInput;
	public static String birthDateInput;
	public static String balanceText;
	public static String accountStatus;
	public static String surname;
	public static String affiliateId;
	public static int[] ids;
	public static byte[] dataBytes;
	public static int currentIndex;
	public static int buttonY;
	public static boolean editingOrder;
	public static boolean awaitingReply;
	public static int buttonWidth;
	public static boolean ooEnabled;
	public static boolean trailingOrder;
	public static boolean trailingStopLoss;
	public static boolean activeSl;
	public static boolean actOrderEnabled;
	public static int groupNumber;
	public static boolean expiryEnabled;
	public static String dateStart;
	public static String expiryTime;
	public static double actPrice;
	public static double actPriceSl;
	public static double limitPrice;
	public static double currentPrice2;
	public static String message;
	public static double filledAmount;
	public static double buyAmount;
	public static double sellAmount;
	public static Timer refreshTimer;
	public static byte timerState;
	public static int currentCount;
	public static int current;
	public static int fhIndex;
	public static String beginDate;
	public static String endDate;
	public static boolean ctFlag;
	public static byte[][] historyData;
	public static short[] noticeIndex;
	public static String bdDate;
	public static String edDate;
	public static boolean ctFlag1;
	public static String bdDate2;
	public static String edDate2;
	public static boolean ctFlag2;
	public static String archiveFromDate;
	public static String archiveToDate;
	public static boolean archiveIncludeClosed;
	public static byte timeGroup;
	public static byte chartScale;
	public static boolean checkOpenFlag;
	public static boolean autoSend;
	public static boolean busy;
	/**
	 * This is a blank final, so it must be assigned exactly once in a static initializer.
	 */
	public static final Object lock;
	public static int chatState;
	public static String chatUser;
	public static int chatRoomId;
	public static int chatFlag;
	public static String chatInput;
	public static int[] instrumentIndexes;
	public static Vector menuItems;

	/**
	 * Routes a command code. The range checks run in order and overlap, so reordering them changes
	 * which handler a code reaches.
	 */
	public static void dispatchCommand(int cmd, FormCanvas form, int px, int py) {
		if (cmd <= 0)
			return;
		// Codes 1 to 9 go to onMenuSelect shifted up by four, e.g. 3 becomes 7.
		if (cmd <= 9) {
			onMenuSelect((short) (cmd + 4));
			return;
		}
		// Codes 100 to 135 index codes from zero, e.g. 105 reads codes[5], so codes must hold at
		// least 36 entries.
		if (cmd >= 100 && cmd < 136) {
			addIndicator(codes[cmd - 100]);
			return;
		}
		// Every code from 137 up is a delete confirmation, e.g. 140 confirms slot 3.
		if (cmd >= 137) {
			confirmDelete((short) (cmd - 137));
			return;
		}
		// Only 84 to 99 and 136 arrive here, because 100 to 135 returned above. Code 84 selects
		// indicator 1 and 136 selects 53.
		if (cmd >= 84 && cmd < 137) {
			ChartState.selectIndicator(cmd - 84 + 1);
		} else {
			switch (cmd) {
			case 79:
				openSlotEditor();
				break;
			case 80:
				removeIndicator(currentSlot);
				break;

			case 9:
				ForexMIDlet.quit();
				break;
			case 10:
				Draw.showInfo();
				break;
			case 11:
				openScreen((byte) 8);
				break;
			case 12:
				openScreen((byte) 29);
				break;
			case 13:
				openScreen((byte) 3);
				break;
			case 14:
				refreshEditors(openScreen((byte) 4));
				break;
			case 15:
				saveProfile(form);
				// A newline in errorText blocks the feedback request.
				if (FormCanvas.errorText.indexOf('\n') >= 0) {
					createDialog("Ошибка", "Недопустимый символ в имени пользователя", "Ok", "", (byte) -1);
					return;
				} else {
					sendFeedbackRequest();
					return;
				}
			case 16:
				saveProfile(form);
				if (!FormCanvas.depositFirstName.equals("") && !FormCanvas.depositLogin.equals("") && !FormCanvas.addressInput.equals("")
						&& !FormCanvas.cityInput.equals("") && !FormCanvas.countryCode.equals("")) {
					sendRegistration();
					return;
				}
				createDialog("Ошибка", "Не заполнено одно или несколько обязательных полей (отмечены знаком *)", "Ok", "",
						(byte) -1);
				return;
			case 17:
				saveProfile(form);
				// Two equal empty strings pass this check; the emptiness scan further down catches
				// them.
				if (!FormCanvas.country.equals(FormCanvas.helpText) || !FormCanvas.city2.equals(FormCanvas.emailConfirmInput)) {
					createDialog("Ошибка",
							"Пароль не совпадает с подтверждением! Введите одинаковые пароли как в окне ввода пароля, так и в окне подтверждения.",
							"Ok", "", (byte) -1);
					return;
				}
				// Agreement is checked before the empty-field scan, so an unticked box is reported
				// first.
				if (getCheckState(form, "chk_r_agree") != 1) {
					createDialog("Ошибка", "Для продолжения вы должны принять условия регистрации", "Ok", "", (byte) -1);
					return;
				}
				if (FormCanvas.hintText.equals("") || FormCanvas.country.equals("") || FormCanvas.helpText.equals("") || FormCanvas.city2.equals("")
						|| FormCanvas.emailConfirmInput.equals("") || FormCanvas.lastName.equals("") || FormCanvas.firstName.equals("")
						|| FormCanvas.surname.equals("") || FormCanvas.billingId.equals("") || FormCanvas.birthDateInput.equals("")
						|| FormCanvas.fontName.equals("") || FormCanvas.balanceText.equals("") || FormCanvas.affiliateId.equals("")
						|| FormCanvas.accountStatus.equals("")) {
					createDialog("Ошибка",
							"Не заполнено одно или несколько обязательных полей (отмечены знаком *)", "Ok", "", (byte) -1);
					return;
				}
				sendProfileUpdate();
				return;
			case 18:
				openScreen(FormCanvas.defaultAction);
				return;
			case 19:
				saveProfile(form);
				rebuildActiveList();
				sendLogoutRequest();
				openScreen((byte) 6);
				return;
			case 20:
				openScreen((byte) 6);
				return;
			case 21:
				byte scope = getByteValue(form, "lst_sc");
				// lst_i gives a position in instrumentIndexes, and that entry in turn indexes ids.
				int id = FormCanvas.ids[FormCanvas.instrumentIndexes[getByteValue(form, "lst_i")]];
				// The old flag is kept before it is overwritten so that a toggle can be detected
				// below.
				boolean wasOpen = FormCanvas.checkOpenFlag;
				FormCanvas.checkOpenFlag = getCheckState(form, "chk_op") == 1;
				// This compares against the previous scale and instrument, so the assignments
				// below must stay after this test. With the same instrument and scale, state is
				// reset only when chk_op changed; otherwise chart data is discarded.
				if (FormCanvas.chartScale == scope && FormCanvas.currentIndex == id) {
					if (wasOpen != FormCanvas.checkOpenFlag) {
						ChartState.resetState((byte) 17);
						if (FormCanvas.autoSend)
							ChartState.requestData();
						ChartState.refresh();
					}
				} else {
					clearChartData();
				}
				FormCanvas.timeGroup = getByteValue(form, "lst_t_g");
				FormCanvas.chartScale = scope;
				FormCanvas.currentIndex = id;
				saveProfile(form);
				openScreen((byte) 29);
				return;
			case 22:
				openScreen((byte) 29);
				return;
			case 23:
				// awaitingReply is tested again after updateCurrentPrice, so a change made by that
				// call takes effect on the same press.
				if (!FormCanvas.awaitingReply)
					updateCurrentPrice(false, false);
				if (FormCanvas.awaitingReply) {
					FormCanvas.timerState = 0;
					FormCanvas.refreshTimer.cancel();
					FormCanvas.filledAmount = FormCanvas.buyAmount;
					// The "%1" placeholder in message is filled with the action word.
					FormCanvas.message = replaceFirst(FormCanvas.message, "%1", "продали");
					sendOrderRequest(false);
					return;
				}
				loadSettings(form);
				sendOrder(false, false);
				return;
			case 24:
				// A positive buttonWidth marks outstanding price requests. A new request is
				// refused until it is back to zero.
				if (FormCanvas.buttonWidth > 0) {
					createDialog("Запрос цены",
							"Нужно дождаться получения ответов на предыдущие запросы цен до отсылки новых",
							"Ok", "", (byte) -1);
					return;
				}
				loadSettings(form);
				requestPrice();
				// The instrument, volume, stop and limit inputs are locked while the quote is
				// pending. The dialog's Cancel carries action 21.
				setWidgetEnabled(form, "lst_o_instr", false);
				setWidgetEnabled(form, "lst2_dl_vol", false);
				setWidgetEnabled(form, "e_stp", false);
				setWidgetEnabled(form, "e_limt", false);
				createDialog("Запрос цены", "Пожалуйста ждите", "Отмена", "", (byte) 21);
				return;
			case 25:
				if (!FormCanvas.awaitingReply)
					updateCurrentPrice(true, false);
				if (FormCanvas.awaitingReply) {
					FormCanvas.timerState = 0;
					FormCanvas.refreshTimer.cancel();
					FormCanvas.filledAmount = FormCanvas.sellAmount;
					FormCanvas.message = replaceFirst(FormCanvas.message, "%1", "купили");
					sendOrderRequest(true);
					return;
				}
				loadSettings(form);
				sendOrder(true, false);
				return;
			case 26:
				loadSettings(form);
				updateCurrentPrice(false, true);
				sendOrder(false, true);
				return;
			case 27:
				loadSettings(form);
				updateCurrentPrice(true, true);
				sendOrder(true, true);
				return;
			case 28:
				timerState = 0;
				onQuoteReceived("...заявка отправлена, ждите...");
				sendPendingCount(5832712);
				return;
			case 29:
				timerState = 0;
				refreshTimer.cancel();
				openScreen((byte) 8);
				return;
			case 30:
				handleDialogResult(form, true);
				return;
			case 31:
				handleDialogResult(form, false);
				return;
			case 32:
				FormCanvas.ooEnabled = getCheckState(form, "chk_oo") != 0;
				boolean oldSl = FormCanvas.trailingStopLoss;
				FormCanvas.trailingStopLoss = getCheckState(form, "chk_tr_sl") == 1;
				// limitPrice resets to 20 only when trailing stop is switched on, not on every
				// save while it stays on.
				if (FormCanvas.trailingStopLoss && oldSl != FormCanvas.trailingStopLoss) {
					FormCanvas.limitPrice = 20;
				}
				// Order-only fields are read only while editing an order. That path ends on screen
				// 9 and never reads the stop-loss activation fields.
				if (FormCanvas.editingOrder) {
					boolean oldOrd = FormCanvas.trailingOrder;
					FormCanvas.trailingOrder = getCheckState(form, "chk_tr_ord") == 1;
					if (FormCanvas.trailingOrder && oldOrd != FormCanvas.trailingOrder) {
						FormCanvas.currentPrice2 = 20;
					}
					FormCanvas.actOrderEnabled = getCheckState(form, "chk_act_order") != 0;
					FormCanvas.actPrice = parseDoubleOr(getTextValue(form, "e_act_price"), 0);
					FormCanvas.expiryEnabled = getCheckState(form, "chk_srok") != 0;
					FormCanvas.dateStart = getTextValue(form, "e_sr_date");
					FormCanvas.expiryTime = getTextValue(form, "e_sr_time");
					FormCanvas.groupNumber = parseIntOr(getTextValue(form, "e_n_gr"), 0);
					openScreen((byte) 9);
					return;
				}
				FormCanvas.activeSl = getCheckState(form, "chk_act_sl") != 0;
				FormCanvas.actPriceSl = parseDoubleOr(getTextValue(form, "e_act_price_sl"), 0);
				openScreen((byte) 8);
				return;
			case 33:
				if (FormCanvas.busy) {
					createDialog("Информация", "Нужно дождаться получения ответа на предыдущий запрос до отсылки нового",
							"Ok", "", (byte) -1);
					return;
				}
				// which of the nine scale cells was tapped
				int col = px * 9 / py;
				// The list has no 4, so cell 5 maps to scale 6. A tap outside the nine cells
				// changes nothing.
				String[] parts = splitString("0,1,2,3,5,6,7,8,9", ',');
				if (col < 0 || col >= parts.length)
					return;
				// An unparsable entry falls back to the current scale, which leaves the chart
				// untouched.
				int newLevel = parseIntOr(parts[col], FormCanvas.chartScale);
				if (newLevel != FormCanvas.chartScale) {
					chartScale = (byte) newLevel;
					clearChartData();
					FormCanvas newForm = new FormCanvas(null, null);
					newForm.screenId = (byte) 30;
					saveProfile(newForm);
					openScreen((byte) 29);
					return;
				}
				return;
			case 34:
				openIndicatorMenu();
				return;
			case 47:
				applySlotParams(form);
				// updateSlot runs under lock, so it cannot overlap other code that synchronises on
				// the same object.
				synchronized (lock) {
					ChartState.updateSlot(-1, currentSlot);
				}
				openScreen((byte) 29);
				return;
			case 48:
				confirmClose();
				return;
			case 49:
				openScreen((byte) 14);
				return;
			case 50:
				sendOrderUpdate(form);
				createDialog("Пожалуйста ждите", "Ждите ответа сервера", "", "Назад", (byte) -1);
				return;
			case 51:
				openScreen((byte) 12);
				return;
			case 52:
				openScreen((byte) 8);
				return;
			case 53:
				openScreen((byte) 17);
				return;
			case 54:
				// The last screen on the stack is never popped; screen 6 opens instead.
				if (Draw.getStackSize() > 1) {
					Draw.goBack(true);
				} else {
					openScreen((byte) 6);
				}
				return;
			case 55:
				// All four filter screens share the widget names bd, ed and ct, and defaultAction
				// decides which set of fields receives them. An unmatched value stores nothing but
				// still opens that screen.
				switch (FormCanvas.defaultAction) {
				case 15:
					FormCanvas.beginDate = getTextValue(form, "bd");
					FormCanvas.endDate = getTextValue(form, "ed");
					FormCanvas.ctFlag = getCheckState(form, "ct") != 0;
					// The cached history is dropped and fhIndex set to -1, so nothing from the
					// previous range is kept.
					FormCanvas.fhIndex = -1;
					FormCanvas.historyData = (byte[][]) null;
					FormCanvas.noticeIndex = null;
					break;
				case 17:
					FormCanvas.bdDate = getTextValue(form, "bd");
					FormCanvas.edDate = getTextValue(form, "ed");
					FormCanvas.ctFlag1 = getCheckState(form, "ct") != 0;
					resetLayout();
					break;
				case 22:
					FormCanvas.bdDate2 = getTextValue(form, "bd");
					FormCanvas.edDate2 = getTextValue(form, "ed");
					FormCanvas.ctFlag2 = getCheckState(form, "ct") != 0;
					resetOrders();
					break;
				case 23:
					FormCanvas.archiveFromDate = getTextValue(form, "bd");
					FormCanvas.archiveToDate = getTextValue(form, "ed");
					FormCanvas.archiveIncludeClosed = getCheckState(form, "ct") != 0;
					break;
				}
				openScreen(FormCanvas.defaultAction);
				return;
			case 56:
				submitForm(form);
				showDataWait();
				return;
			case 57:
				openScreen((byte) 19);
				return;
			case 58:
				openScreen((byte) 15);
				return;
			case 59:
				openScreen((byte) 24);
				fetchPayData();
				return;
			case 60:
				openScreen((byte) 25);
				return;
			case 61:
				sendTransfer(getTextValue(form, "e_sum"), true);
				return;
			case 62:
				String sum = getTextValue(form, "e_sum");
				// maxIndex 10 and 11 take the withdrawal path with a ping sent first. Any other
				// value sends a transfer.
				if (maxIndex == 10 || maxIndex == 11) {
					sendPing();
					sendWithdrawal(sum);
				} else {
					sendTransfer(sum, false);
				}
				return;
			case 63:
				// Out-of-range selections are ignored rather than read from menuItems.
				if (selectedIndex >= 0 && selectedIndex < menuItems.size())
					TextItem.openLink((String) menuItems.elementAt(selectedIndex));
				return;
			case 64:
				TextInputScreen msg = (TextInputScreen) form.findWidgetByName("e_msg");
				if (msg != null)
					msg.handleKey(8, form.getKeyCode(8));
				return;
			case 65:
				chatInput = "";
				chatFlag = 0;
				updateChatLayout(form, true);
				Draw.repaintCurrent();
				return;
			case 66:
				// Sending needs a joined room. The chat flag is sent only when chk_l is ticked,
				// and the input is cleared after either send.
				if (chatRoomId > 0) {
					if (((CheckBoxItem) form.findWidgetByName("chk_l")).checked) {
						sendChatMessage(chatInput, chatFlag);
					} else {
						sendChatMessage(chatInput, 0);
					}
					chatInput = "";
					chatFlag = 0;
					updateChatLayout(form, false);
					Draw.repaintCurrent();
				}
				return;
			case 67:
				sendRoomJoin();
				return;
			case 68:
				chatUser = getTextValue(form, "e_n");
				if (chatUser.length() > 0)
					sendChatName();
				return;
			case 69:
				saveProfile(form);
				updateSchedule();
				openScreen((byte) 69);
				return;
			case 70:
				addSymbol(form);
				openScreen((byte) 69);
				return;
			case 71:
				openScreen((byte) 70);
				return;
			case 72:
				openScreen((byte) 71);
				return;
			case 73:
				currentIndex = buttonY;
				openScreen((byte) 8);
				return;
			case 74:
				currentIndex = buttonY;
				openScreen((byte) 29);
				return;
			case 75:
				openScreen((byte) 21);
				return;
			case 76:
				cancelOrder();
				return;
			case 77:
				// This acts only outside a room: state -1 starts the handshake, 0 opens screen 74,
				// and any other value logs out.
				if (chatRoomId <= 0) {
					if (chatState == -1) {
						sendHandshake();
					} else if (chatState == 0) {
						openScreen((byte) 74);
					} else {
						sendLogout();
					}
				}
				return;
			case 78:
				resetIndicators();
				return;
			case 82:
				ChartState.clearAll();
				Draw.goBack(true);
				return;
			case 83:
				applySettings(form);
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Reads e_dt<index> and e_tm<index>, e.g. index 2 reads e_dt2 and e_tm2. Modes 1, 2 and 3 move
	 * the window start, end or mark; any other mode only stores the time in pendingTimestamp.
	 */
	private static void applyDateTime(FormCanvas form, int index, int mode) {
		int[] dateParts = parseDate2(getTextValue(form, new StringBuffer().append("e_dt").append(index).toString()));
		int[] timeParts = parseTimeWithSeconds(getTextValue(form, new StringBuffer().append("e_tm").append(index).toString()));
		// A null time leaves everything unchanged. Whenever the time parses, the date must parse
		// to at least three parts.
		if (timeParts != null) {
			// The month is passed one lower, e.g. a parsed 3 goes in as 2. timeParts[3] is added
			// to the combined time before normalising.
			double value = ChartState.normalizeTime(timeParts[3] + ChartState.dateToTime(dateParts[0], dateParts[1] - 1, dateParts[2], timeParts[0], timeParts[1], timeParts[2]));
			if (mode == 1) {
				ChartState.timeWindow.setStart(value);
				// scroll reads start after setStart has run, so the delta is taken against the
				// updated field.
				ChartState.timeWindow.scroll(value - ChartState.timeWindow.start, 0);
				return;
			}
			if (mode == 2) {
				ChartState.timeWindow.setEnd(value);
				ChartState.timeWindow.scroll(value - ChartState.timeWindow.end, 0);
				return;
			}
			if (mode == 3) {
				ChartState.timeWindow.setMark(value);
				ChartState.timeWindow.scroll(value - ChartState.timeWindow.mark, 0);
				return;
			}
			FormCanvas.pendingTimestamp = value;
		}
	}
}
