/*
 * Logs in to a real account, opens menu entry m10, asks for a withdrawal of 100 and checks both
 * the request and the information screen, whose bank details are joined by br tags and end with
 * the account's name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BankWithdrawalTest {
    @Test
    public void aBankAccountsWithdrawalShowsItsBankDetailsOnTheInformationScreen() throws Exception {
        Phone.start();
        Phone.logIn("real", "real");
        Phone.awaitScreen(5);
        assertEquals(11, FormController.accountKind);
        Phone.tap("m10");
        DepositTest.awaitAccountState();
        WithdrawalTest.requestWithdrawal("100");
        Phone.awaitScreen(27);
        // The request holds command number 3010, the login and the amount, all as strings.
        assertArrayEquals(new String[] {"3010", "real", "100"}, BrokerServer.requests.get(0));
        String text = ((TextItem) Phone.top().findWidgetByName("l_i")).text;
        assertTrue(text, text.startsWith("Банк получателя:АО Банк<br>БИК банка:044525000<br>"));
        assertTrue(text, text.endsWith("ИНН банка:7700000000<br>Real"));
        Phone.tap("l_ok");
        DepositTest.awaitAccountState();
    }
}
