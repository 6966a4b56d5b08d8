/*
 * Drives the phone's chat end to end against the local broker server, with a second raw socket
 * playing another user by writing protocol packets itself. The helpers build command packets, send
 * them and read frames until the answer to the request arrives. The test checks a message reaching
 * the phone and one sent from its editor. It then checks the user list and a room switch through
 * the header buttons. The static in and out streams must be set before any send or ask.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ChatTest {
    // the other user: a second connection that speaks the protocol by hand
    static DataInputStream in;
    static OutputStream out;

    static void send(BrokerServer.Packet p) throws Exception {
        out.write(p.bytes());
        out.flush();
    }

    /**
     * Builds a command packet. Both header words carry the command shifted into the upper 16 bits
     * with 8 in the low bits, followed by the total byte count of the strings, their number, and
     * the strings. Each string counts its windows-1251 length plus one, so command(2002, "Olga")
     * declares 5 bytes and 1 string.
     */
    static BrokerServer.Packet command(int cmd, String... strings) throws Exception {
        BrokerServer.Packet p = new BrokerServer.Packet(cmd << 16 | 8, cmd << 16 | 8);
        int bytes = 0;
        for (String s : strings) {
            bytes += s.getBytes("windows-1251").length + 1;
        }
        p.i32(bytes).i32(strings.length);
        for (String s : strings) {
            p.str(s);
        }
        return p;
    }

    // sends and reads up to the answer, past the pushes
    static String ask(BrokerServer.Packet p) throws Exception {
        send(p);
        while (true) {
            byte[] d = new byte[20];
            in.readFully(d);
            // The 20-byte header holds the body length as a little-endian int at offset 8. The
            // whole frame is then read so that the stream stays aligned on the next header.
            byte[] all = new byte[20 + BrokerServer.le(d, 8)];
            System.arraycopy(d, 0, all, 0, 20);
            in.readFully(all, 20, all.length - 20);
            // Only the frame whose offset-4 word equals the request's tag is the answer; frames
            // with other tags are read and dropped. The returned string includes the header bytes
            // too.
            if (BrokerServer.le(all, 4) == p.tag) {
                return new String(all, 0, all.length, "windows-1251");
            }
        }
    }

    static void headerButton(int fromRight) throws Exception {
        TextItem h = Phone.paint().header;
        // Header buttons are 72 pixels apart and the rightmost is centred 36 pixels from the
        // header's right end. So fromRight 0 taps width-36 and fromRight 1 taps width-108.
        Phone.top().pointerPressed(h.getX() + h.getContentWidth() - 36 - 72 * fromRight, h.getY() + 5);
        Phone.top().pointerReleased(h.getX() + h.getContentWidth() - 36 - 72 * fromRight, h.getY() + 5);
    }

    @Test
    public void aNameTheRoomTheUsersAndMessagesBetweenUsers() throws Exception {
        Phone.atMainMenu();
        Phone.tap("m12");
        Phone.awaitScreen(73);
        // no name yet: "Войти" asks for one (74); registered, it enters the chat
        Phone.await(() -> FormController.chatState == 0);
        Phone.tap("l_ent");
        Phone.awaitScreen(74);
        FormController.setText(Phone.top(), "e_n", "Ivan");
        Phone.tap("l_ok");
        Phone.await(() -> Phone.top().dialogId == 19);
        Phone.tap("l_ok");
        Phone.await(() -> Phone.top().screenId == 73 && FormController.chatUserId > 0);

        // the other user registers an account, logs in, takes a name and enters
        Socket socket = new Socket("127.0.0.1", Phone.port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        ask(command(1003, "olga", "pw", "o@example.com", "Olga", "P", "", "0"));
        ask(new BrokerServer.Packet(3, 3).fixed("olga", 20).fixed("pw", 20).zeros(59).i32(0));
        ask(command(2002, "Olga"));
        ask(command(2005));
        // Sent without ask: the message showing up on the phone is what the next wait checks.
        send(command(2006, "2", "0", "0", "Привет, Иван"));
        Phone.await(() -> FormController.chatCount > 0
                && "Привет, Иван".equals(FormController.messageTexts[FormController.chatCount - 1]));
        assertEquals("Olga", FormController.senderNames[FormController.chatCount - 1]);

        // Ivan answers: the text editor, then "Отправить"
        final TextInputScreen e = (TextInputScreen) Phone.top().findWidgetByName("e_msg");
        Phone.tap(e);
        Phone.await(() -> e.textBox != null);
        ((TextBox) e.textBox).setString("Здравствуйте");
        // Confirming the text box with an OK command copies its text into the widget, so it must
        // come before the send button.
        e.commandAction(new Command("", Command.OK, 1), e.textBox);
        Phone.tap("l_snd");
        Phone.await(() -> "Здравствуйте".equals(FormController.messageTexts[FormController.chatCount - 1]));
        assertTrue(ask(command(2003, "2", "0", "0")).contains("Ivan\0"));

        // the users (75) and the rooms (76), from the header
        headerButton(1);
        Phone.awaitScreen(75);
        assertEquals(2, FormController.userNames.length);
        Phone.tap("l_bk1");
        Phone.awaitScreen(73);
        headerButton(0);
        Phone.awaitScreen(76);
        assertEquals("Аналитика", FormController.roomNames[1]);
        FormController f = Phone.paint();
        CanvasItem rooms = f.findWidgetByName("t_u_ch");
        // One and a half row heights below the table top is the middle of the second row, index 1,
        // if rows share row 0's height: with 40-pixel rows this is 60.
        f.pointerPressed(rooms.getX() + 50, rooms.getY() + TradeTable.class.cast(rooms).getRowHeight(0) * 3 / 2);
        f.pointerReleased(rooms.getX() + 50, rooms.getY() + TradeTable.class.cast(rooms).getRowHeight(0) * 3 / 2);
        Phone.await(() -> Phone.top().screenId == 73 && FormController.currentRoom == 1);
        socket.close();
    }
}
