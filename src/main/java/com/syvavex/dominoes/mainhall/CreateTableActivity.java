/*
 * Lets the player set up a new dominoes table and returns the chosen settings to the caller as a
 * serialized TableOptions result. A static initializer builds three label arrays and matching
 * value-to-label maps, for match points, time per move and entry fee. Each button shows the
 * current label and opens a single-choice dialog; createTableClick turns each label back into its
 * value by reverse lookup. onCreate binds views before attaching dialogs, then fills the form from
 * an optional defaults extra. Checkbox listeners tie the paid, rated and ladder options together
 * and require a confirmed email and complete registration for paid and ladder tables.
 */
package com.syvavex.dominoes.mainhall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.authorization.VipSignupActivity;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.dominoes.Dominoes;
import com.syvavex.dominoes.R;

import java.util.HashMap;
import java.util.Map;

public class CreateTableActivity extends BaseActivity {
    /**
     * Key under which createTableClick puts the built TableOptions in the result intent.
     */
    public static final String INTENT_EXTRA_TABLE_OPTIONS = "TABLE_OPTIONS";
    /**
     * Key the caller may use to pass a TableOptions that prefills the form; when it is absent,
     * onCreate uses its own defaults.
     */
    public static final String INTENT_EXTRA_DEFAULT_OPTIONS = "DEFAULT_OPTIONS";
    /**
     * Maps a match point target to its label; the same label strings also fill pointsOptionsTexts,
     * so the reverse lookup can find a button's text here.
     */
    private static Map<Integer, String> pointsOptions = new HashMap<Integer, String>();
    /**
     * Labels in dialog order; the dialog index selects the label, and timePerMoveOptions maps the
     * label back to its value.
     */
    private static String [] timePerMoveOptionsTexts = new String[7];
    /**
     * Keys are seconds per move, for example 120 maps to the "2 min" label.
     */
    private static Map<Integer, String> timePerMoveOptions = new HashMap<Integer, String>();
    /**
     * Labels in fee dialog order, parallel to the keys of feeOptions.
     */
    private static String [] feeOptionsText = new String[6];
    /**
     * Keys are twice the shown ticket count, so 1 is half a ticket and 4 maps to the "2 tickets"
     * label; a key of 0 means a free table.
     */
    private static Map<Integer, String> feeOptions = new HashMap<Integer, String>();
    private CheckBox rateGameCheckBox;
    private CheckBox onInvitationCheckBox;
    private CheckBox ladderCheckBox;
    private CheckBox disallowCheckBox;
    private Button gameTypeButton;
    private CheckBox rotatedStartCheckbox;
    private CheckBox forcedDoubleCheckbox;
    private CheckBox withSpinnedCheckbox;
    private CheckBox nineBoneCheckbox;
    private Button termsButton;
    private Button pointsButton;
    private Button timeButton;
    private Button feeButton;
    private CheckBox termsReadCheckBox;

    private static String [] pointsOptionsTexts;

    static{
        // Labels are resolved once, when the class loads, through the application context, so
        // every instance shares the strings from that moment.
        Context c = BaseApplication.getInstance();
        String dominoesMatchSting = c.getString(R.string.dominoes_match_points);
        int [] points = new int[]{50, 100, 125, 150, 200, 250, 300, 350, 400, 450, 500};
        // setup points pickers
        pointsOptionsTexts = new String[points.length];
        for(int i = 0; i < points.length; ++i) {
            // Each label comes from the localized pattern filled with the point value; index 1 is
            // the 100-point label that onCreate uses as a default.
            pointsOptionsTexts[i] = String.format(dominoesMatchSting, points[i]);
            pointsOptions.put(points[i], pointsOptionsTexts[i]);
        }
        // setup time per move pickers
        timePerMoveOptionsTexts[0] = "1/2 " + c.getString(R.string.min);
        timePerMoveOptions.put(30, timePerMoveOptionsTexts[0]);
        timePerMoveOptionsTexts[1] = "1 " + c.getString(R.string.min);
        timePerMoveOptions.put(60, timePerMoveOptionsTexts[1]);
        timePerMoveOptionsTexts[2] = "2 " + c.getString(R.string.min);
        timePerMoveOptions.put(120, timePerMoveOptionsTexts[2]);
        timePerMoveOptionsTexts[3] = "4 " + c.getString(R.string.min);
        timePerMoveOptions.put(240, timePerMoveOptionsTexts[3]);
        timePerMoveOptionsTexts[4] = "5 " + c.getString(R.string.min);
        timePerMoveOptions.put(300, timePerMoveOptionsTexts[4]);
        timePerMoveOptionsTexts[5] = "7 " + c.getString(R.string.min);
        timePerMoveOptions.put(420, timePerMoveOptionsTexts[5]);
        timePerMoveOptionsTexts[6] = "10 " + c.getString(R.string.min);
        timePerMoveOptions.put(600, timePerMoveOptionsTexts[6]);
        // setup per-mach fee pickers
        feeOptionsText[0] = "1/2 " + c.getString(R.string.tickets);
        feeOptions.put(1, feeOptionsText[0]);
        feeOptionsText[1] = "1 " + c.getString(R.string.ticket);
        feeOptions.put(2, feeOptionsText[1]);
        feeOptionsText[2] = "2 " + c.getString(R.string.tickets);
        feeOptions.put(4, feeOptionsText[2]);
        feeOptionsText[3] = "3 " + c.getString(R.string.tickets);
        feeOptions.put(6, feeOptionsText[3]);
        feeOptionsText[4] = "5 " + c.getString(R.string.tickets);
        feeOptions.put(10, feeOptionsText[4]);
        feeOptionsText[5] = "10 " + c.getString(R.string.tickets);
        feeOptions.put(20, feeOptionsText[5]);
    }

    /**
     * Reverse lookup from a button's displayed text to the value whose label matches, scanning
     * every entry and comparing by character content; it returns null when no label matches.
     */
    private static Integer getValueForText(Map<Integer, String> optionsMap, CharSequence text) {
        for (Integer key : optionsMap.keySet()) {
            String textValue = optionsMap.get(key);
            if (TextUtils.equals(textValue, text) ) {
                return key;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_table_layout);
        initControls();
        initPickers();

        // Cast is needed because the extra is read as a Serializable.
        TableOptions defaultOptions = (TableOptions)getIntent().getSerializableExtra(INTENT_EXTRA_DEFAULT_OPTIONS);
        if(defaultOptions != null) {
            onInvitationCheckBox.setChecked(defaultOptions.inviteOnly);
            disallowCheckBox.setChecked(defaultOptions.noWatchers);
            ladderCheckBox.setChecked(defaultOptions.ladder);
            // The rating box is set before the paid checkbox below, because unchecking rating also
            // clears the paid checkbox and the fee.
            rateGameCheckBox.setChecked(defaultOptions.ratingGame);
            Dominoes.GameType gameType;
            // The game type is stored in minPoints as the enum's val; any value other than the
            // five-up or draw codes is shown as block.
            if (defaultOptions.minPoints == Dominoes.GameType.FIVE_UP.val) {
                gameType = Dominoes.GameType.FIVE_UP;
            } else if(defaultOptions.minPoints == Dominoes.GameType.DRAW.val) {
                gameType = Dominoes.GameType.DRAW;
            } else {
                gameType = Dominoes.GameType.BLOCK;
            }
            gameTypeButton.setText(gameType.titleRes);
            rotatedStartCheckbox.setChecked(defaultOptions.getSign(TableOptions.Sign.LOSDEAL));
            forcedDoubleCheckbox.setChecked(defaultOptions.getSign(TableOptions.Sign.DBL1));
            withSpinnedCheckbox.setChecked(defaultOptions.getSign(TableOptions.Sign.SPIN));
            nineBoneCheckbox.setChecked(defaultOptions.getSign(TableOptions.Sign.DOM9));

            // Only time and point values that appear among the map keys produce a label here.
            timeButton.setText(timePerMoveOptions.get(defaultOptions.timePerMove));
            pointsButton.setText(pointsOptions.get(defaultOptions.maxPoints));

            // A cost of 0 means a free table, so the paid checkbox and the fee picker are cleared
            // and disabled.
            if(defaultOptions.cost == 0) {
                termsReadCheckBox.setChecked(false);
                feeButton.setText("");
                feeButton.setEnabled(false);
            } else  {
                // A paid default resets the game to five-up with its fixed rule set.
                gameTypeButton.setText(Dominoes.GameType.FIVE_UP.titleRes);
                rotatedStartCheckbox.setChecked(false);
                forcedDoubleCheckbox.setChecked(true);
                withSpinnedCheckbox.setChecked(true);
                nineBoneCheckbox.setChecked(false);
                // Checking this box runs its listener, which sets the fee text to the one-ticket
                // label or, for an unregistered user, unchecks the box again and opens the
                // registration dialog.
                termsReadCheckBox.setChecked(true);
                // This must come after the checkbox is checked, so the stored cost replaces the
                // one-ticket text the listener wrote; 4 shows "2 tickets".
                feeButton.setText(feeOptions.get(defaultOptions.cost));
                feeButton.setEnabled(true);
            }

        } else {
            // set default options
            pointsButton.setText(pointsOptionsTexts[1]);
            rotatedStartCheckbox.setChecked(false);
            forcedDoubleCheckbox.setChecked(true);
            withSpinnedCheckbox.setChecked(true);
            nineBoneCheckbox.setChecked(false);
            termsReadCheckBox.setChecked(false);
            feeButton.setText("");
            feeButton.setEnabled(false);
        }
    }

    /**
     * Builds one reusable single-choice dialog per picker button; each dialog writes the chosen
     * label into its button and closes, so the button text is the only place the selection is
     * kept.
     */
    private void initPickers() {
        AlertDialog.Builder gameTypesBuilder = new AlertDialog.Builder(this);
        final String [] gameTypes =
                new String[] {
                        getString(Dominoes.GameType.FIVE_UP.titleRes),
                        getString(Dominoes.GameType.DRAW.titleRes),
                        getString(Dominoes.GameType.BLOCK.titleRes)
                };
        // Initial selection -1 leaves no item checked; item order matches the titles compared in
        // createTableClick.
        final AlertDialog gameTypeDialog = gameTypesBuilder.setSingleChoiceItems(gameTypes, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                gameTypeButton.setText(gameTypes[which]);
                // Index 0 is five-up, which turns the spinner option on; draw and block turn it
                // off.
                if (which == 0) {
                    withSpinnedCheckbox.setChecked(true);
                } else {
                    withSpinnedCheckbox.setChecked(false);
                }
                dialog.dismiss();
            }
        }).create();

        gameTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameTypeDialog.show();
            }
        });

        AlertDialog.Builder pointsBuilder = new AlertDialog.Builder(this);
        final AlertDialog pointsDialog = pointsBuilder.setSingleChoiceItems(pointsOptionsTexts, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pointsButton.setText(pointsOptionsTexts[which]);
                dialog.dismiss();
            }
        }).create();

        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pointsDialog.show();
            }
        });

        AlertDialog.Builder timeBuilder = new AlertDialog.Builder(this);
        final AlertDialog timeDialog = timeBuilder.setSingleChoiceItems(timePerMoveOptionsTexts, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                timeButton.setText(timePerMoveOptionsTexts[which]);
                dialog.dismiss();
            }
        }).create();

        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeDialog.show();
            }
        });

        AlertDialog.Builder feeBuilder = new AlertDialog.Builder(this);
        final AlertDialog feeDialog = feeBuilder.setSingleChoiceItems(feeOptionsText, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                feeButton.setText(feeOptionsText[which]);
                dialog.dismiss();
            }
        }).create();
        feeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feeDialog.show();
            }
        });
    }

    /**
     * Binds every view field; it must run before initPickers and before onCreate reads the fields,
     * or they would still be null there.
     */
    private void initControls() {
        rateGameCheckBox = (CheckBox) findViewById(R.id.ratedGameCheckbox);
        onInvitationCheckBox = (CheckBox) findViewById(R.id.onInvitationCheckbox);
        ladderCheckBox =  (CheckBox) findViewById(R.id.ladderCheckbox);
        disallowCheckBox =  (CheckBox) findViewById(R.id.disallowWatchersCheckbox);
        gameTypeButton =  (Button) findViewById(R.id.gameTypeButton);
        rotatedStartCheckbox =  (CheckBox) findViewById(R.id.rotatedStartCheckbox);
        forcedDoubleCheckbox =  (CheckBox) findViewById(R.id.forcedDoubleCheckbox);
        withSpinnedCheckbox =  (CheckBox) findViewById(R.id.withSpinnerCheckbox);
        nineBoneCheckbox =  (CheckBox) findViewById(R.id.nineBoneCheckbox);
        pointsButton =  (Button) findViewById(R.id.pointsButton);
        timeButton =  (Button) findViewById(R.id.timeButton);
        termsButton =  (Button) findViewById(R.id.termsButton);
        feeButton =  (Button) findViewById(R.id.feeButton);
        termsReadCheckBox =  (CheckBox) findViewById(R.id.termsReadCheckbox);

        // A ladder table requires a confirmed email and complete registration; otherwise the check
        // is undone at once and the registration prompt appears.
        ladderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    if(!HTTPClient.getInstance().isEmailConfirmed() || !HTTPClient.getInstance().isRegistrationComplete()) {
                        ladderCheckBox.setChecked(false);
                        showFullRegistrationRequaredDialog(getString(R.string.create_table_ladder_requares_reg));
                    }
                }
            }
        });
        // Checking "terms read" makes the table paid: it also checks the rating box and enables
        // the fee picker at key 2, the one-ticket label. Unchecking disables the fee picker and
        // clears its text.
        termsReadCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    if(HTTPClient.getInstance().isEmailConfirmed() && HTTPClient.getInstance().isRegistrationComplete()) {
                        rateGameCheckBox.setChecked(true);
                        feeButton.setEnabled(true);
                        feeButton.setText(feeOptions.get(2));
                    } else {
                        termsReadCheckBox.setChecked(false);
                        showFullRegistrationRequaredDialog(getString(R.string.create_table_ticket_requares_reg));
                    }
                } else {
                    feeButton.setEnabled(false);
                    feeButton.setText("");
                }
            }
        });
        // A paid table has to be rated, so unchecking rating also unchecks the paid box and clears
        // the fee.
        rateGameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    termsReadCheckBox.setChecked(false);
                    feeButton.setEnabled(false);
                    feeButton.setText("");
                }
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showTerms = new Intent(CreateTableActivity.this, WebViewActivity.class);
                // Boolean extra read by WebViewActivity to choose the terms page.
                showTerms.putExtra("terms.html", true);
                startActivity(showTerms);
            }
        });

        // setup default values
        timeButton.setText(timePerMoveOptions.get(30));
        pointsButton.setText(pointsOptions.get(1));
    }

    /**
     * Turns the current button texts back into values, builds TableOptions and returns it to the
     * caller with RESULT_OK. When the game type text matches no title, for example when no type
     * was ever picked, minPoints stays 0.
     */
    public void createTableClick(View view) {
        int minPoints = 0;
        if (getString(Dominoes.GameType.FIVE_UP.titleRes).equalsIgnoreCase(gameTypeButton.getText().toString())) {
            minPoints = Dominoes.GameType.FIVE_UP.val;
        } else if (getString(Dominoes.GameType.DRAW.titleRes).equalsIgnoreCase(gameTypeButton.getText().toString())) {
            minPoints = Dominoes.GameType.DRAW.val;
        } else if (getString(Dominoes.GameType.BLOCK.titleRes).equalsIgnoreCase(gameTypeButton.getText().toString())) {
            minPoints = Dominoes.GameType.BLOCK.val;
        }
        // The int variables take the lookup results directly, so the time, points and (when paid)
        // fee buttons are expected to show a label from their maps.
        int timePerMove = getValueForText(timePerMoveOptions, timeButton.getText());
        int tickets = 0;
        // The fee is read only when the paid checkbox is on; otherwise the cost stays 0, matching
        // the free case in onCreate.
        if(termsReadCheckBox.isChecked())
            tickets = getValueForText(feeOptions, feeButton.getText());

        int maxPoints = getValueForText(pointsOptions, pointsButton.getText());

        TableOptions.Builder tableOptionsBuilder = new TableOptions.Builder();
        TableOptions tableOptions = tableOptionsBuilder.setInviteOnly(onInvitationCheckBox.isChecked())
                                                       .setNoWatchers(disallowCheckBox.isChecked())
                                                       .setLadder(ladderCheckBox.isChecked())
                                                       .setRatingGame(rateGameCheckBox.isChecked())
                                                       .setTimePerMove(timePerMove)
                                                       .setMinPoints(minPoints)
                                                       .setMaxPoints(maxPoints)
                                                       .setCost(tickets)
                .setSign(TableOptions.Sign.LOSDEAL, rotatedStartCheckbox.isChecked())
                .setSign(TableOptions.Sign.DBL1, forcedDoubleCheckbox.isChecked())
                .setSign(TableOptions.Sign.SPIN, withSpinnedCheckbox.isChecked())
                .setSign(TableOptions.Sign.DOM9, nineBoneCheckbox.isChecked())
                                                       .create();
        // The explicit MainHallActivity target has no effect on delivery; the intent only carries
        // the options back through setResult.
        Intent data = new Intent(this, MainHallActivity.class);
        data.putExtra(INTENT_EXTRA_TABLE_OPTIONS, tableOptions);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Shows the given message with Ok and Cancel buttons. Ok opens VIP signup when registration is
     * incomplete and otherwise email confirmation when the email is unconfirmed; Cancel only
     * closes the dialog.
     */
    private void showFullRegistrationRequaredDialog(String message) {
        AlertDialog.Builder fullRegistrationMessageDialog = new AlertDialog.Builder(this);
        fullRegistrationMessageDialog.setMessage(message);
        fullRegistrationMessageDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!HTTPClient.getInstance().isRegistrationComplete()) {
                    Intent activateVipIntent = new Intent(CreateTableActivity.this, VipSignupActivity.class);
                    startActivity(activateVipIntent);
                } else if(!HTTPClient.getInstance().isEmailConfirmed()) {
                    Intent confirmEmailIntent = new Intent(CreateTableActivity.this, ConfirmSignupActivity.class);
                    startActivity(confirmEmailIntent);
                    dialog.dismiss();
                }
            }
        });
        fullRegistrationMessageDialog.setNegativeButton("Cancel", null);
        AlertDialog dialog = fullRegistrationMessageDialog.create();
        dialog.show();

    }
}
