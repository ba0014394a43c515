/*
 * Tests the account statement for alice. It opens from Manage account, where the first range shown
 * holds none of her moves. The start date is then moved fifteen days back through its date dialog,
 * and after Submit it checks the two moves, the footer totals and the header. The driver is kept
 * in a field so that leave can close the screens after the test.
 */
package com.syvavex.base.manageaccount;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.waitUntil;
import static com.syvavex.base.authorization.Screens.opened;
import static com.syvavex.base.authorization.Screens.press;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.syvavex.AppDriver;
import com.syvavex.base.authorization.Screens;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(AppTestRunner.class)
public class BalanceTest {
    /**
     * This is set on the test's first line; leave gets null if that line fails.
     */
    private AppDriver app;

    @After
    public void leave() {
        Screens.leave(app);
    }

    /**
     * A depth-first search of the view tree for the first DatePicker, returning null when the tree
     * has none. The dialog's picker sits somewhere inside its decor view.
     */
    private static DatePicker datePicker(View view) {
        if (view instanceof DatePicker)
            return (DatePicker) view;
        // The instanceof check is in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DatePicker found = datePicker(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void statementListsTheMovesBetweenTheDatesWithTheirTotals() {
        ManageAccountActivity account = Screens.manageAccount(app = new AppDriver(), "alice");
        click(account, R.id.viewAccButton);
        BalanceActivity balance = opened(BalanceActivity.class);
        // The last three days, the first range shown, hold none of alice's moves.
        waitUntil("the first statement", () -> text(balance, R.id.totalLabel).equals(balance.getString(R.string.balance_footer1, 0)));

        Calendar from = Calendar.getInstance();
        from.add(Calendar.DATE, -15);
        click(balance, R.id.startEdit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Calendar.MONTH counts from zero, as DatePicker.updateDate expects, so the values pass
        // through unchanged.
        datePicker(dialog.getWindow().getDecorView()).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        // The positive button writes the chosen date into the start field, in the format
        // BalanceActivity.df gives.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        press(balance, R.string.submit);
        waitUntil("the statement", () -> text(balance, R.id.totalLabel).equals(balance.getString(R.string.balance_footer1, 2)));

        assertEquals(2, balance.getListAdapter().getCount());
        // Item 0 is the newest move.
        BalanceCell.BalanceItem newest = (BalanceCell.BalanceItem) balance.getListAdapter().getItem(0);
        assertEquals("Table 3 win 9.00", newest.getTitle() + " " + newest.getAmount());
        assertEquals(balance.getString(R.string.balance_footer2, 9.0), text(balance, R.id.addedTitcketsLabel));
        assertEquals(balance.getString(R.string.balance_footer3, -5.0), text(balance, R.id.withdrawnTitcketsLabel));
        assertEquals(BalanceActivity.df.format(from.getTime()), text(balance, R.id.startEdit));
        // The header quotes both dates as the fields show them, with the balance at each end of
        // the range.
        assertEquals(balance.getString(R.string.balance_header2, text(balance, R.id.startEdit), "25.00", text(balance, R.id.endEdit), "34.00"),
                text(balance, R.id.balance_header_text));
    }
}
