/*
 * Walks the real-account application form: picking a payment method in list ls_sp_rasch enables
 * only the fields of that method, a send with the agreement box not ticked shows an information
 * screen and sends nothing, and a send with it ticked produces one request whose fields are
 * checked by position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApplicationTest {
    /**
     * A field counts as shown when its widget on the top screen is enabled.
     */
    static boolean shown(String key) {
        return Phone.top().findWidgetByName(key).enabled;
    }

    @Test
    public void theApplicationShowsThePaymentFieldsOfTheMethodAndGoesOutOnceTheAgreementIsTicked() throws Exception {
        Phone.start();
        Phone.awaitScreen(0);
        Phone.tap("l_r_real");
        Phone.awaitScreen(4);
        Phone.choose("ls_sp_rasch", 2);   // кошелек WebMoney
        assertTrue(shown("e_r_wm") && shown("ls_wm_type"));
        assertFalse(shown("e_r_bank") || shown("e_r_schet"));
        Phone.choose("ls_sp_rasch", 1);   // лицевой счет в Банке
        assertTrue(shown("e_r_bank") && shown("e_r_schet"));
        assertFalse(shown("e_r_wm"));
        Phone.choose("ls_sp_rasch", 2);

        // Field names and values alternate, so the loop below steps by two and sets each name to
        // the value after it.
        String[] fields = {"e_r_login", "ivanov", "e_r_pass", "p1", "e_r_repass", "p1", "e_r_telpass", "t1",
                "e_r_retelpass", "t1", "e_r_lastname", "Иванов", "e_r_firstname", "Иван", "e_r_surname", "Иванович",
                "e_r_passser", "4500", "e_r_passnum", "123456", "e_r_passprov", "ОВД", "e_r_mail", "i@example.org",
                "e_r_wm", "123456789012"};
        for (int i = 0; i < fields.length; i += 2) {
            FormController.setText(Phone.top(), fields[i], fields[i + 1]);
        }
        Phone.tap("l_send");
        RegistrationTest.await(-1);
        assertTrue(RegistrationTest.info().contains("принять условия"));
        Phone.tap("l_ok");
        Phone.awaitScreen(4);
        // The refused send must leave the request list empty.
        assertTrue(BrokerServer.requests.isEmpty());

        Phone.tap("chk_r_agree");
        Phone.tap("l_send");
        RegistrationTest.await(0);
        String[] sent = BrokerServer.requests.get(0);
        // Form fields start at index 2 of the request: the payment code is field 10 and the wallet
        // number, typed without it, comes back as field 14 with an R in front.
        assertEquals("ivanov", sent[1]);
        assertEquals("12", sent[2 + 10]);             // payment code: WebMoney R
        assertEquals("R123456789012", sent[2 + 14]);
        Phone.tap("l_ok");
        Phone.awaitScreen(0);
    }
}
