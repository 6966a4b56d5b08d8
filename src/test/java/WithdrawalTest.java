/*
 * Requests two withdrawals from the account state: one above the balance is refused and leaves the
 * server's request list empty, and the other is recorded as cmd 47 with the login and the sum;
 * each answer leads back to the account state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WithdrawalTest {
    static void requestWithdrawal(String sum) throws Exception {
        Phone.tap(Phone.item("Списать"));
        Phone.awaitScreen(25);
        FormController.setText(Phone.top(), "e_sum", sum);
        Phone.tap("l_ok");
    }

    @Test
    public void aWithdrawalWithinTheBalanceIsAcceptedAndTheAnswerLeadsBackToTheAccountState() throws Exception {
        Phone.atMainMenu();
        Phone.tap("m10");
        DepositTest.awaitAccountState();
        // The demo account opens with 10000, so 20000 is more than its balance.
        requestWithdrawal("20000");
        RegistrationTest.await(12);
        assertEquals("Недостаточно средств на счёте", RegistrationTest.info());
        Phone.tap("l_ok");
        DepositTest.awaitAccountState();
        assertTrue(BrokerServer.requests.isEmpty());

        requestWithdrawal("300");
        RegistrationTest.await(12);
        assertTrue(RegistrationTest.info().endsWith("на списание 300 принята"));
        assertArrayEquals(new String[] {"47", "demo", "300"}, BrokerServer.requests.get(0));
        Phone.tap("l_ok");
        DepositTest.awaitAccountState();
    }
}
