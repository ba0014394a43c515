/*
 * Shows the user's invitations in a sortable table and acts on them through the shared TCP
 * client's data provider. The screen registers for invitation-list changes in onResume and
 * unregisters in onPause. Each change reloads the adapter and applies the header's sort again.
 * Tapping a row calls accept, which checks that the user is not already at another table and that
 * the invitation can be accepted, then asks the provider to join and returns to the tab bar.
 */
package com.syvavex.base.invites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.utils.SortedTable;
import com.sebbia.utils.MessageBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tables the user is invited to. Tapping a row accepts the invitation, its decline
 * button turns it down, and the do-not-disturb box declines every further invitation.
 */
public class InvitesActivity extends BaseActivity implements DataProvider.OnInvitationsListChangeListener
{
    private ViewGroup rootElement;
    /**
     * Inflated in onCreate instead of coming from the screen's layout; it holds both the header
     * row and the list.
     */
    private SortedTable<BaseTable> invitesTable;
    private Adapter adapter;
    private CheckBox disturbButton;

    public class Adapter extends ArrayAdapter<BaseTable>
    {
        public Adapter(Context context, List<BaseTable> objects)
        {
            super(context, R.layout.invites_table_row, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row;

            // A recycled row is reused as it is, so every text cell below must be set again on
            // each bind, or the previous table's values would stay visible.
            if (convertView != null)
                row = convertView;
            else
                row = getLayoutInflater().inflate(R.layout.invites_table_row, parent, false);

            final BaseTable table = getItem(position);
            // The owner is looked up by id on every bind. When the provider does not know that
            // player, the name and rating cells are set to empty text rather than left holding the
            // recycled row's values.
            Player owner = TCPClient.getSharedClient().getDataProvider().getPlayer(table.getOwner());

            ((TextView) row.findViewById(R.id.table_id)).setText(table.getTableNumber());
            ((TextView) row.findViewById(R.id.player_name)).setText(owner != null ? owner.getMoneyUsername() : "");
            ((TextView) row.findViewById(R.id.player_rate)).setText(owner != null ? Integer.toString(owner.getRating()) : "");
            ((TextView) row.findViewById(R.id.match)).setText(table.getMatchString());
            ((TextView) row.findViewById(R.id.tickets)).setText(table.getTicketString());
            ((TextView) row.findViewById(R.id.ladder)).setText(table.getLadderString());

            // Listeners are replaced on every bind, because a recycled row held another table.
            row.findViewById(R.id.declineButton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TCPClient.getSharedClient().getDataProvider().rejectInvite(table);
                }
            });

            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    accept(table);
                }
            });

            return row;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invites_layout);

        rootElement = (ViewGroup) findViewById(R.id.rootElement);

        // Inflated with rootElement as parent but not attached, so the params are LinearLayout
        // params.
        invitesTable = (SortedTable<BaseTable>) LayoutInflater.from(this).inflate(R.layout.sorted_table_layout, rootElement, false);
        // With a height of 0, the weight alone decides the table's height, so it fills whatever
        // space the title and the do-not-disturb box leave.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) invitesTable.getLayoutParams();
        params.weight = 100;
        params.height = 0;
        invitesTable.setLayoutParams(params);

        // After the title, before the do-not-disturb box.
        rootElement.addView(invitesTable, 1);

        adapter = new Adapter(this, new ArrayList<BaseTable>());
        invitesTable.setAdapter(adapter);

        InviteRowHeader header = (InviteRowHeader) LayoutInflater.from(this).inflate(R.layout.invites_table_row_header, null);
        // The adapter is already set at this point, so setHeader passes it to the header at once.
        // Adding the header as child 0 places it above the list.
        invitesTable.setHeader(header);
        invitesTable.addView(header, 0);

        // Lets the decline button inside each row take focus and clicks, alongside the row's own
        // click listener.
        invitesTable.getListView().setItemsCanFocus(true);

        disturbButton = (CheckBox) findViewById(R.id.disturbButton);
        disturbButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // By the time the click listener runs, the box has already toggled, so isChecked
                // gives the new state.
                TCPClient.getSharedClient().getDataProvider().setDoNotDisturb(disturbButton.isChecked());
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        // Changes made while paused were not delivered, so the list is synced right after
        // registering.
        data.addOnInvitationsListChangeListener(this);
        onInvitationsListChanged(data.getInvitationsList());

        // setChecked does not fire the click listener, so syncing the box from the provider sends
        // nothing back to it.
        disturbButton.setChecked(data.getDoNotDisturb());
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Matches the registration in onResume, so no list callback reaches a paused screen.
        TCPClient.getSharedClient().getDataProvider().removeOnInvitationsListChangeListener(this);
    }

    @Override
    public void onInvitationsListChanged(List<BaseTable> newList)
    {
        // The adapter is emptied and refilled from the new list rather than diffed against it.
        adapter.clear();
        for (BaseTable table : newList)
        {
            adapter.add(table);
        }

        // Re-adding drops the order, so the header's current sort is applied again.
        if (invitesTable.getComparator() != null)
        {
            adapter.sort(invitesTable.getComparator());
        }
    }

    private void accept(BaseTable table)
    {
        DataProvider data = TCPClient.getSharedClient().getDataProvider();
        BaseTable myTable = data.getMyTable();

        // This compares references. Accepting is allowed when the user sits at no table or at this
        // very table object; any other table blocks it with this message.
        if (myTable != null && myTable != table)
        {
            MessageBox.show(this, R.string.error, R.string.invite_only_1_table_allowed);
        }
        else if (!data.canAcceptInvite(table))
        {
            // This check runs only after the one-table rule, so that rule's message wins when both
            // apply. When acceptInvite returns false, no screen change happens and the user stays
            // on the list.
            MessageBox.show(this, R.string.error, R.string.invite_cannot_accept);
        }
        else if (data.acceptInvite(this, table.getTid(), false))
        {
            // CLEAR_TOP closes this screen when it was opened over the tab bar.
            Intent intent = new Intent(this, TabBarActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
}
