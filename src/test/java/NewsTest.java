import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewsTest {
    @Test
    public void theListItsItemsAndTheItemsPushedLater() throws Exception {
        Phone.start();
        // One item before login, so the list starts with exactly one.
        BrokerServer.addMarketNews();
        Phone.logIn("demo", "demo");
        Phone.awaitScreen(5);
        Phone.tap("m6");
        Phone.awaitScreen(28);
        Phone.await(() -> FormController.messageCount == 1);
        // a new item: the stand-in tells of it by event 5, and it comes first
        BrokerServer.addMarketNews();
        Phone.await(() -> FormController.messageCount == 2);
        assertEquals(BrokerServer.news.get(1).title,
                FormController.decodeString(FormController.messageData, FormController.messageOffsets[1]));
        // its text comes on request (cmd 22) and shows on form 78
        FormController f = Phone.paint();
        CanvasItem list = f.findWidgetByName("t_n");
        // y + 5 falls in the first row.
        f.pointerPressed(list.getX() + 100, list.getY() + 5);
        f.pointerReleased(list.getX() + 100, list.getY() + 5);
        Phone.awaitScreen(78);
        assertEquals(BrokerServer.news.get(1).text, FormController.getLabel(Phone.top(), "l_bn"));
    }
}
