package com.syvavex.base.chat;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.Player;

/**
 * One row of the chat players list: avatar, name, rating, status and table number. A null player
 * is the "everyone" row.
 */
public class PlayerTableRow extends LinearLayout
{
    private ImageView avatarImage;
    private TextView nameLabel;
    private TextView rateLabel;
    private TextView statusLabel;
    private TextView tableIdLabel;
    private View moreInfoIcon;

    private Player item;

    public PlayerTableRow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        avatarImage = (ImageView) findViewById(R.id.player_avatar);
        nameLabel = (TextView) findViewById(R.id.player_name);
        rateLabel = (TextView) findViewById(R.id.player_rate);
        statusLabel = (TextView) findViewById(R.id.player_status);
        tableIdLabel = (TextView) findViewById(R.id.player_table_id);
        moreInfoIcon = findViewById(R.id.moreInfoIcon);
    }

    public Player getItem()
    {
        return item;
    }

    /**
     * The info icon is for the selected row only; the adapter shows it again after this call.
     */
    public View getMoreInfoIcon()
    {
        return moreInfoIcon;
    }

    public void setItem(Player player)
    {
        item = player;
        moreInfoIcon.setVisibility(View.GONE);

        if (player == null)
        {
            avatarImage.setImageBitmap(null);
            nameLabel.setText(R.string.char_everyone);
            nameLabel.setTextColor(Color.BLACK);
            rateLabel.setText("");
            statusLabel.setText("");
            tableIdLabel.setText("");
        }
        else
        {
            avatarImage.setImageBitmap(player.getAvatar(Player.AvatarSize.SMALL));
            nameLabel.setText(player.getName());
            // Money players are shown in blue, as in the chat lines.
            nameLabel.setTextColor(player.isMoneyPlayer() ? Color.BLUE : Color.BLACK);
            rateLabel.setText(Integer.toString(player.getRating()));
            statusLabel.setText(player.getStatus());
            tableIdLabel.setText(player.getTable() != null ? player.getTable().getTableNumber() : "");
        }
    }
}
