/*
 * Tests the cash-out screen for bob, who starts with 10.00 tickets. The helper opens the screen
 * and waits for a given container to show. The input form means no request is pending, and the
 * pending container means one is. The test checks the refusals, then the pending request and its
 * effect on the balance, and then cancelling it.
 */
package com.syvavex.base.manageaccount;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.type;
import static com.syvavex.AppDriver.waitUntil;
import static com.syvavex.base.authorization.Screens.expectAlert;
import static com.syvavex.base.authorization.Screens.opened;
import static com.syvavex.base.authorization.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.syvavex.AppDriver;
import com.syvavex.base.authorization.Screens;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Accounts;

@RunWith(AppTestRunner.class)
public class CashoutTest {
    private AppDriver app;

    @After
    public void leave() {
        Screens.leave(app);
    }

    /**
     * shown is the id of the container expected once the screen has loaded its state.
     */
    private static CashoutActivity cashout(ManageAccountActivity account, int shown) {
        click(account, R.id.cashoutButton);
        CashoutActivity cashout = opened(CashoutActivity.class);
        waitUntil("the cash-out state", () -> cashout.findViewById(shown).getVisibility() == View.VISIBLE);
        return cashout;
    }

    @Test
    public void requestShowsAsPendingAndCanBeCancelledButNotBelowTheMinimum() {
        ManageAccountActivity account = Screens.manageAccount(app = new AppDriver(), "bob");
        CashoutActivity cashout = cashout(account, R.id.inputContainer);
        type(cashout, R.id.amountField, "1.5");
        press(cashout, R.string.cashout_perform);
        // 1.5 is below the minimum, so the form refuses it with the cash-out error message.
        expectAlert(cashout, R.string.cashout_error4);
        type(cashout, R.id.amountField, "50");
        press(cashout, R.string.cashout_perform);
        // 50 is more than bob's 10.00, and the alert reports his balance.
        expectAlert("You have only 10.00 tickets");
        type(cashout, R.id.amountField, "4");
        press(cashout, R.string.cashout_perform);
        waitUntil("the pending request", () -> cashout.findViewById(R.id.pendingRequestContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cashout.findViewById(R.id.inputContainer).getVisibility());
        assertEquals("4.00", text(cashout, R.id.amountValue));
        // Asking for 4 takes the tickets at once, leaving 10 - 4 = 6.
        assertEquals(6.0f, Accounts.byLogin("bob").tickets, 0);

        CashoutActivity again = cashout(account, R.id.pendingRequestContainer);
        assertEquals("4.00", text(again, R.id.amountValue));
        // Reopening shows the same time, so the time comes from the stored request and not from
        // when the screen opens.
        assertEquals(text(cashout, R.id.timeValue), text(again, R.id.timeValue));
        press(again, R.string.cashout_6);
        waitUntil("the request form", () -> again.findViewById(R.id.inputContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.pendingRequestContainer).getVisibility());
        assertNull(Accounts.byLogin("bob").coutId);
        // Cancelling clears the request id and puts the 4 tickets back.
        assertEquals(10.0f, Accounts.byLogin("bob").tickets, 0);
    }
}
