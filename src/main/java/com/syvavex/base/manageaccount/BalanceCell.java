/*
 * Renders one statement row. BalanceItem carries four display strings, and BalanceCell, inflated
 * from XML, copies them into its child TextViews and colours the amount by its sign.
 */
package com.syvavex.base.manageaccount;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;

class BalanceCell extends RelativeLayout {
	
	/**
	 * Plain holder; the constructor's note argument becomes balance and ammount becomes amount.
	 */
	public static class BalanceItem {
		
		public BalanceItem(String title, String subtitle, String ammount, String note) {
			
			this.title = title;
			this.subtitle = subtitle;
			this.balance = note;
			this.amount = ammount;
		}
		
		String title;
		String subtitle;
		String balance;
		String amount;
		
		public String getTitle() { return title; }
		public String getSubtitle() { return subtitle; }
		public String getBalance() { return balance; }
		public String getAmount() { return amount; }
		
		
		public void setTitle(String title) { this.title = title; }
		public void setSubtitle(String subTitle) { this.subtitle = subTitle; }
		public void setBalance(String note) { this.balance = note; }
		public void setAmount(String ammount) { this.amount = ammount; }
	}
	
	BalanceItem balance = null;
	
	private TextView title;
	private TextView subtitle;
	private TextView amount;
	private TextView balanceLabel;
	
	
	public BalanceCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public BalanceItem getBalance() { return balance; }
	
	/**
	 * Needs onFinishInflate to have found the TextViews first, so the cell must come from layout
	 * inflation. The amount turns opaque red if its text contains a minus sign anywhere and opaque
	 * green otherwise: "-3.50" is red, "12" is green.
	 */
	public void setBalance( BalanceItem b) {
		
		balance = b;
		
		String ammountV = b.getAmount();
		
		amount.setText(ammountV);
		
		if ( !ammountV.contains("-") ) {
			amount.setTextColor(0xFF008000);
		} else {
			amount.setTextColor(0xFFF00000);
		}
		
		title.setText( b.getTitle() );
		balanceLabel.setText( b.getBalance());
		
		subtitle.setText( b.getSubtitle() );
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		try {
			// The amount text goes to the view with id balanceLabel, and the item's balance goes
			// to noteLabel.
			title = (TextView) findViewById(R.id.titleLabel);
			subtitle = (TextView) findViewById(R.id.subtitleLabel);
			amount = (TextView) findViewById(R.id.balanceLabel);
			balanceLabel = (TextView) findViewById(R.id.noteLabel);
			

		} catch ( Exception e) {
			e.printStackTrace();
		}
	}
	
}
