import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class FormController extends Canvas {

    public static String version = "mf.3.32_432x240";
    private byte stateCode = -1;
    public Vector items = null;
    public static int INTERVAL_SLOW = 1000;
    private boolean dirty = false;
    private int[] buffer = null;
    public static int defaultBg = 9618687;
    public static int bufIndex = Integer.MIN_VALUE;
    public static int moneyDigits = 2;
    public SoftKeyBar settings = null;
    public static int tp;
    public static int menuIndex;
    public static int[] pixelbuff = null;
    public static int curBtnIndex;
    public TextItem header;
    public static byte fontsize = 6;
    public static int broadcastCount;
    public static long lastKeyPress;
    public static byte dbCount;
    public int list_width;
    public int bufferHeight;
    public static int deltaPoints;
    public static int orderCmd;
    public static byte[] currencyDigits;
    public static int instrumentsTotal;
    public static int selectedIndex;

    // Instrument parameters: price = points * point size
    public static String[] instrumentNames;
    public static double[] pointSizes;
    public static boolean[] enabledFlags;
    public static int[] bidPoints;
    public static short[] spreadPoints;
    public static byte[] activeFlags;
    public static boolean[] selectedDataItems;
    public static int currentIndex;
    public static int alertMode;

    // Price alerts: instrument, trigger price, direction (0 - above, 1 - below) and action
    public static int[] alertInstrumentIds;
    public static double[] alertPrices;
    public static byte[] alertDirections;
    public static byte[] alertActions;
    public static double currentPrice;
    public static boolean[] selectedFlags;
    public static int alertTarget;

    // Chat state
    public static int messageCount;
    public static int lastMessageId;
    public static int selectedMessage;
    public static boolean messagesUpdating;
    public static int chatState;
    public static String chatUser;
    public static boolean chatEnabled;
    public static int chatRoomId;
    public static int[] roomIds;
    public static String[] roomNames;
    public static int currentRoom;
    public static int chatFlag;
    public static String chatInput;
    public static String[] userNames;
    public static int[] userIds;
    public static int[] userColors;
    public static TextInputScreen helper;
    /**
     * The per-message arrays below are parallel and indexed by message slot. parseMessages
     * allocates and shifts all of them together, so a new per-message array has to be handled
     * there as well.
     */
    public static String[] messageTexts;
    public static Vector[] listsByType;
    public static String[] senderNames;
    public static int[] senderColors;
    public static short[] lineOffsets;
    public static byte[] messageKinds;
    public static boolean[] messageNotices;
    public static double[] messageBalances;
    public static boolean editingMessage;
    public static int[] contactIds;
    public static String[] contactNames;

    // Shows a dialog for every alert whose price has been reached and removes it
    private static void checkPriceAlerts() {
        if (alertInstrumentIds != null)
            for (int i = 0; i < alertInstrumentIds.length; i++) {
                byte symbolSubscrId = findInstrumentIndex(alertInstrumentIds[i]);
                // Direction 0 compares against the ask, (bid + spread) * point size, and direction
                // 1 against the bid. For example, bid 12345, spread 20 and point size 0.0001 give
                // an ask of 1.2365, which fires an "above" alert set at 1.2360.
                if (activeFlags[symbolSubscrId] != 0
                        && (alertDirections[i] == 0
                                && alertPrices[i] <= (bidPoints[symbolSubscrId] + spreadPoints[symbolSubscrId]) * pointSizes[symbolSubscrId]
                                || alertDirections[i] == 1
                                        && alertPrices[i] >= bidPoints[symbolSubscrId] * pointSizes[symbolSubscrId])) {
                    Draw.notifyAlert();

                    String text = alertDirections[i] == 0 ? "Цена выше %1 %2" : "Цена ниже %1 %2";
                    text = replaceFirst(replaceFirst(text, "%1", instrumentNames[symbolSubscrId]), "%2",
                            formatWhole(alertPrices[i]));
                    int commandOk = -1;
                    String close;
                    String btnCancel;
                    if (alertActions[i] == 0) {
                        close = "Ok";
                        btnCancel = "";
                    } else {
                        close = "Перейти";
                        btnCancel = "Ok";
                        if (alertActions[i] == 1) {
                            alertTarget = alertInstrumentIds[i];
                            commandOk = 15;
                        } else if (alertActions[i] == 2) {
                            alertTarget = alertInstrumentIds[i];
                            commandOk = 16;
                        }
                    }
                    removeSymbol(i);
                    createDialog("Информация", text, close, btnCancel, (byte) commandOk);
                    // removeSymbol(i) is expected to shift the later alerts down one slot, so
                    // stepping i back makes the next pass read index i again instead of skipping
                    // an alert.
                    i--;
                }
            }
    }

    public static void showPrice(int index, FormController f) {

        if (isPriceActive(index)) {
            // An inactive price stores 0.0 and clears the field. The subscription is sent in both
            // cases.
            currentPrice = bidPoints[index] * pointSizes[index];
            setText(f, "e_pr", formatPositive(currentPrice, index));
        } else {
            currentPrice = 0.0;
            setText(f, "e_pr", "");
        }
        sendInstrumentSubscription(currentIndex);
    }

    public static void resetChat(boolean firstTime) {
        messageCount = -1;
        lastMessageId = -1;
        selectedMessage = -1;
        chatInput = "";
        chatFlag = 0;
        helper = null;
        userNames = null;
        userIds = null;
        userColors = null;
        senderNames = null;
        messageTexts = null;
        listsByType = null;
        lineOffsets = null;
        senderColors = null;
        messageKinds = null;
        messageNotices = null;
        messageBalances = null;
        // Only a first-time reset forgets the room list and the selected room.
        if (firstTime) {
            chatRoomId = 0;
            currentRoom = 0;
            roomIds = null;
            roomNames = null;
        }
    }

    public static void sendHandshake() {
        // The handshake goes out only before chat info arrives (-1) or after the server refused it
        // (0).
        if (chatState == -1 || chatState == 0) {
            int size = PacketWriter.allocate(131137544, 8);
            PacketWriter.writeCount(0, size);
            PacketWriter.send(size);
        }
    }

    public static void sendLogout() {
        int size = PacketWriter.allocate(131399688, 8);
        PacketWriter.writeCount(0, size);
        PacketWriter.send(size);
        showDataWait();
    }

    public static void sendChatName() {
        int size = PacketWriter.allocate(131203080, 9 + chatUser.length());
        PacketWriter.writeCount(1, size);
        PacketWriter.writeString(chatUser, size);
        PacketWriter.send(size);
        showDataWait();
    }

    public static void sendRoomChange(int flag) {
        String id = Integer.toString(chatRoomId);
        String roomId = Integer.toString(currentRoom);
        String rights = Integer.toString(flag);
        // The size is 8 bytes plus one extra byte per string beyond its characters. For example,
        // room id 42, current room 7 and flag 0 give 11 + 2 + 1 + 1 = 15.
        int size = PacketWriter.allocate(131268616, 11 + id.length() + roomId.length() + rights.length());
        PacketWriter.writeCount(3, size);
        PacketWriter.writeString(id, size);
        PacketWriter.writeString(roomId, size);
        PacketWriter.writeString(rights, size);
        PacketWriter.send(size);
        // Only flag 0 waits for a reply.
        if (flag == 0)
            showDataWait();

    }

    public static void sendRoomEnter() {
        String id = Integer.toString(chatRoomId);
        int size = PacketWriter.allocate(131661832, 9 + id.length());
        PacketWriter.writeCount(1, size);
        PacketWriter.writeString(id, size);
        PacketWriter.send(size);
        showDataWait();
    }

    public static void sendRoomJoin() {
        String id = Integer.toString(chatRoomId);
        String roomId = Integer.toString(currentRoom);
        int size = PacketWriter.allocate(131334152, 10 + id.length() + roomId.length());
        PacketWriter.writeCount(2, size);
        PacketWriter.writeString(id, size);
        PacketWriter.writeString(roomId, size);
        PacketWriter.send(size);
        showDataWait();
    }

    public static void sendChatMessage(String msg, int flag) {
        String id = Integer.toString(chatRoomId);
        String roomId = Integer.toString(currentRoom);
        String rights = Integer.toString(flag);

        int size = PacketWriter.allocate(131465224, 12 + id.length() + roomId.length() + rights.length() + msg.length());
        PacketWriter.writeCount(4, size);
        PacketWriter.writeString(id, size);
        PacketWriter.writeString(roomId, size);
        PacketWriter.writeString(rights, size);
        PacketWriter.writeString(msg, size);
        PacketWriter.send(size);
    }

    public static void parseChatInfo(byte[] data) {
        int sPos = 20;
        if (PacketWriter.readInt(data, sPos) == 1) {
            sPos += 8;
            sPos += 4;
            chatState = PacketWriter.readInt(data, sPos);
            chatUser = PacketWriter.readString(data, sPos);
            sPos += chatUser.length() + 1;

            chatEnabled = PacketWriter.readInt(data, sPos) == 1;
            sPos += 16;

            Integer.parseInt(PacketWriter.readString(data, sPos), 16);
        } else
            chatState = 0;
    }

    public static void parseLoginResponse(byte[] data) {
        closeDialog(false);
        int sPos = 20;
        if (PacketWriter.readInt(data, sPos) == 1) {
            sPos += 8;
            chatRoomId = PacketWriter.readInt(data, sPos);
            sPos += 4;
            if (PacketWriter.readInt(data, sPos) == 1) {
                // A banned user is left with no room id, so the chat form falls back to the
                // enter-only layout.
                chatRoomId = 0;
                String title = "Ошибка";
                String text = "Вы забанены";
                createDialog(title, text, "Ok", "", (byte) -1);
            } else {
                FormController f = Draw.getForm(73);
                if (f != null)
                    updateChatLayout(f, true);
            }
            Draw.redraw();
        } else {
            String title = "Ошибка";
            String text = "Ошибка входа в чат";
            createDialog(title, text, "Ok", "", (byte) -1);
        }
    }

    public static void parseRegisterResponse(byte[] data) {
        closeDialog(false);
        int sPos = 20;
        if (PacketWriter.readInt(data, sPos) == 1) {
            sPos += 8;
            // Registration counts as successful only when the status is 1 and the value at offset
            // 28 is exactly 1.0. Anything else falls through to the error dialog.
            if (PacketWriter.readDouble(data, sPos) == 1.0) {
                String title = "Успех";
                String text = "Имя успешно зарегистрировано";
                createDialog(title, text, "Ok", "", (byte) 19);
                return;
            }
        }
        String title = "Ошибка";
        String text = "Регистрация не завершена. Возможно введены данные в неверном формате. "
                + "Возможно такой логин уже существует. Пишите на support@broker.example при частом возникновении такой ошибки.";
        createDialog(title, text, "Ok", "", (byte) -1);
    }

    public static void parseRoomList(byte[] data) {
        closeDialog(false);
        int sPos = 20;
        int length = readCount(data, sPos);

        // Slot 0 is always the fixed main room with id 0, so the arrays are one longer than the
        // server count and server rooms start at index 1.
        roomIds = new int[length + 1];
        roomNames = new String[length + 1];

        roomIds[0] = 0;
        roomNames[0] = "Главная комната";
        sPos += 8;

        for (int i = 1; i <= length; i++) {
            roomIds[i] = PacketWriter.readInt(data, sPos);
            sPos += 4;
            roomNames[i] = PacketWriter.readString(data, sPos);
            // The name is followed by its terminator and 8 bytes that are not read. A second
            // string after that is skipped without being kept.
            sPos += roomNames[i].length() + 9;
            sPos += PacketWriter.readString(data, sPos).length() + 1;
        }
        openScreen((byte) 76);
    }

    public static void parseMessages(byte[] data) {
        int sPos = 20;

        int total = readCount(data, sPos);
        // An empty batch changes nothing, and messagesUpdating is left as it was.
        if (total == 0)
            return;

        messagesUpdating = true;
        int copyCount, newPos;
        if (lastMessageId >= 0 && total <= messageTexts.length) {
            // Drop the oldest messages so that the new ones fit
            copyCount = total - (messageTexts.length - messageCount);
            if (copyCount > 0) {
                newPos = messageCount - copyCount;
                System.arraycopy(messageTexts, copyCount, messageTexts, 0, newPos);
                System.arraycopy(lineOffsets, copyCount, lineOffsets, 0, newPos);
                System.arraycopy(senderNames, copyCount, senderNames, 0, newPos);
                System.arraycopy(senderColors, copyCount, senderColors, 0, newPos);
                System.arraycopy(messageKinds, copyCount, messageKinds, 0, newPos);
                System.arraycopy(messageNotices, copyCount, messageNotices, 0, newPos);
                System.arraycopy(listsByType, copyCount, listsByType, 0, newPos);
                System.arraycopy(messageBalances, copyCount, messageBalances, 0, newPos);
                selectedMessage -= copyCount;
                messageCount -= copyCount;
            } else {
                newPos = messageCount;
                copyCount = 0;
            }
        } else {
            // Fresh buffers hold at least 20 messages, so later small batches can be appended
            // without reallocating.
            int size = total >= 20 ? total : 20;
            messageTexts = new String[size];
            senderNames = new String[size];
            senderColors = new int[size];
            messageKinds = new byte[size];
            messageNotices = new boolean[size];
            lineOffsets = new short[size];
            listsByType = new Vector[size];
            messageBalances = new double[size];
            newPos = 0;
            messageCount = 0;
            // A copyCount of -1 tells updateChatTitle the buffers were rebuilt, so the table jumps
            // to the last row instead of keeping its scroll position.
            copyCount = -1;
            selectedMessage = total - 1;
        }
        String name, userId;
        int id, count = 0;
        sPos += 8;
        byte votes;
        double balance;
        boolean notice;
        String text;
        for (int i = 0; i < total; i++) {
            sPos += 4;
            name = PacketWriter.readString(data, sPos);
            sPos += name.length() + 1;
            userId = PacketWriter.readString(data, sPos);
            sPos += userId.length() + 1;
            id = PacketWriter.readInt(data, sPos);
            sPos += 4;
            balance = PacketWriter.readDouble(data, sPos);
            sPos += 8;
            votes = (byte) PacketWriter.readInt(data, sPos);
            sPos += 4;
            notice = PacketWriter.readInt(data, sPos) > 0;
            sPos += 4;
            text = PacketWriter.readString(data, sPos);
            // The 9 bytes are the string terminator plus 8 bytes that are not read.
            sPos += text.length() + 9;

            TextItem lab = new TextItem("", 4, 0);
            lab.setWidth(422);

            // lastMessageId advances with every stored entry, so only ids that rise within a batch
            // are kept. A repeated or older id is parsed but not stored.
            if (id > lastMessageId) {
                int index = count + newPos;
                senderNames[index] = name;
                senderColors[index] = Integer.parseInt(userId, 16);
                messageTexts[index] = text;
                messageKinds[index] = votes;
                messageNotices[index] = notice;
                messageBalances[index] = balance;
                String message;
                if (messageKinds[index] == 1)
                    message = "Пришёл";
                else if (messageKinds[index] == 2)
                    message = "Ушёл";
                else if (messageKinds[index] == 3)
                    message = "Приглашает в комнату " + messageTexts[index];
                else
                    message = messageTexts[index];

                lab.setText(message);
                lab.layoutLines(true, false, 0);
                listsByType[index] = lab.lines;
                // This is the height the message needs beyond its first line. A message that wraps
                // to no lines would give -1 line heights, so it is clamped to 0 below.
                lineOffsets[index] = (short) (Draw.getFontHeight(2) * (lab.lines.size() - 1));
                if (lineOffsets[index] < 0)
                    lineOffsets[index] = 0;

                lastMessageId = id;
                count++;
            }
        }

        messageCount += count;
        if (selectedMessage < 0)
            selectedMessage = 0;
        closeDialogIfKind(10, false);
        updateChatTitle(copyCount);
    }

    public static void parseUserList(byte[] data) {
        closeDialog(false);
        int sPos = 20;

        int size = readCount(data, sPos);
        userNames = new String[size];
        userIds = new int[size];
        userColors = new int[size];
        String sid;
        sPos += 8;
        for (int i = 0; i < size; i++) {
            userIds[i] = PacketWriter.readInt(data, sPos);
            sPos += 4;
            userNames[i] = PacketWriter.readString(data, sPos);
            sPos += userNames[i].length() + 1;
            sid = PacketWriter.readString(data, sPos);
            userColors[i] = Integer.parseInt(sid, 16);
            sPos += sid.length() + 1;
        }
        // An empty user list shows a notice instead of opening the list screen.
        if (size > 0)
            openScreen((byte) 75);
        else
            createDialog("Информация", "В чате нет пользователей", "Ok", "", (byte) -1);
    }

    public static void updateChatLayout(FormController f, boolean forceSend) {
        editingMessage = forceSend;
        int w = f.getHeight();
        if (f.header != null)
            w -= f.header.height();

        TradeTable table = (TradeTable) f.findWidgetByName("t_ch");
        int h = 0;
        CanvasItem elem;
        // The bottom widgets share the form height with the table. chk_l plus l_lich and l_snd
        // take the taller of the two, and in the non-editing layout the cancel label and the
        // wrapped preview of chatInput are added below.
        if (!editingMessage || chatRoomId > 0) {
            elem = f.findWidgetByName("chk_l");
            int spacing = elem.spacing;
            h += elem.height() - spacing + 3;
            elem = f.findWidgetByName("l_lich");
            h += elem.height() - elem.spacing;

            elem = f.findWidgetByName("l_snd");
            int h2 = elem.height() - spacing + 3;
            if (h < h2)
                h = h2;

            if (!editingMessage) {
                elem = f.findWidgetByName("l_cncl");
                h += elem.height() - elem.spacing;

                // The preview is laid out with half of the height still left after the fixed
                // widgets.
                int pad = (w - h) >> 1;
                TextItem send = (TextItem) f.findWidgetByName("l_txtsnd");
                send.setText(chatInput);
                send.setHeight(0);
                send.refresh();
                send.layoutLines(true, false, pad);
                h += send.height() - send.spacing;
            }
        } else {
            elem = f.findWidgetByName("l_ent");
            h += elem.height() - elem.spacing + 3;
        }
        // The table gets whatever height the bottom widgets leave.
        table.setHeight(w - h);

        TextInputScreen inp = (TextInputScreen) f.findWidgetByName("e_msg");
        inp.setText(chatInput);

        if (chatFlag == 0)
            setChecked(f, "chk_l", false);

        if (editingMessage && chatRoomId <= 0) {
            setHidden(f, "l_snd,e_msg,chk_l,l_lich,l_txtsnd,l_cncl,l_rcvr", false);
            setHidden(f, "l_ent", true);
        } else {
            setHidden(f, "l_ent", false);
            setHidden(f, "chk_l,l_lich", true);
            setHidden(f, "l_txtsnd,l_snd,l_cncl,l_rcvr", !forceSend);
            setHidden(f, "e_msg", forceSend);
        }
        table.setSelected(table.getRowCount() - 1);
        // Scrolling ten rows past the last one makes sure the view rests at the bottom.
        table.scrollTo(table.getRowCount() + 10, 0);
    }

    private static void updateChatTitle(int lastPos) {
        FormController fc = Draw.getForm(73);
        // The title and table are refreshed only while the chat form exists and the buffers hold
        // every counted message. messagesUpdating is cleared either way.
        if (messageTexts != null && fc != null && messageTexts.length >= messageCount) {
            fc.header.text = "Чат. ";
            if (currentRoom == 0)
                fc.header.text += "Главная комната";
            else if (roomIds != null) {
                for (int i = 0; i < roomIds.length; i++)
                    if (roomIds[i] == currentRoom)
                        fc.header.text += roomNames[i];
            }
            TradeTable table = (TradeTable) fc.findWidgetByName("t_ch");
            if (table != null) {
                table.partialRows = true;
                int offset = table.getTopRowOffset();
                boolean scrolledToEnd = table.isScrolledToEnd();
                table.setupCells();
                // When the user has scrolled away from the end and old messages were dropped, the
                // top row moves up by the dropped count, so the same messages stay in view.
                if (!scrolledToEnd && lastPos > 0)
                    table.scrollTo(table.getTopRow() - lastPos, offset);
                else {
                    table.setSelected(table.getRowCount() - 1);
                    table.scrollTo(table.getRowCount() + 10, 0);
                }
            }
            messagesUpdating = false;
            Draw.redraw();
        }
        messagesUpdating = false;
    }

    public static void selectRoom(int index) {
        // An invalid index, or the room already shown, just reopens the chat screen and keeps the
        // loaded messages.
        if (index >= 0 && index < roomIds.length && roomIds[index] != currentRoom) {
            // Only the message state is cleared here. The room list is kept because the new room
            // is looked up in it.
            resetChat(false);
            currentRoom = roomIds[index];
            sendRoomChange(0);
        }
        openScreen((byte) 73);
    }

    public static boolean isPriceActive(int index) {
        // A price counts only with a positive bid and at least one of the two selection flags set.
        return (selectedDataItems[index] || selectedFlags[index]) && bidPoints[index] > 0;
    }

    public static void setAllSelected(boolean allColumns) {
        for (int i = 0; i < selectedDataItems.length; i++)
            selectedDataItems[i] = allColumns;
    }

    public static void sendRefresh() {
        int size = PacketWriter.allocate(197459976, 8);
        PacketWriter.writeCount(0, size);
        PacketWriter.send(size);
    }

    public static void sendDisconnect() {
        int size = PacketWriter.allocate(197394440, 8);
        PacketWriter.writeCount(0, size);
        PacketWriter.send(size);
    }

    // Entry count of a packet; a count that cannot fit into the packet reads as no entries
    private static int readCount(byte[] data, int pos) {
        int count = PacketWriter.readInt(data, pos);
        // Every entry needs at least one byte, so a count above the packet length, or a negative
        // count, cannot be real and reads as zero entries.
        return count < 0 || count > data.length ? 0 : count;
    }

    public static void parseContacts(byte[] data) {
        int sPos = 20;
        int length = readCount(data, sPos);
        sPos += 8;
        if (length > 0) {
            contactIds = new int[length];
            contactNames = new String[length];
            for (int i = 0; i < length; i++) {
                contactIds[i] = PacketWriter.readInt(data, sPos);
                sPos += 4;
                contactNames[i] = PacketWriter.readString(data, sPos);
                sPos += contactNames[i].length() + 1;
                sPos += PacketWriter.readString(data, sPos).length() + 1;
            }
        } else {
            contactIds = new int[1];
            contactNames = new String[1];
            contactIds[0] = -1;
            contactNames[0] = "";
        }
    }
}
