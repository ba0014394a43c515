/*
 * Shows user-facing messages as alert dialogs on whichever BaseActivity is in front, and queues
 * them while none is. The singleton registers itself as a current-activity listener when it is
 * constructed. When an activity appears, it cancels any status-bar notice and shows the queued
 * messages in posting order. Urgent messages posted with no activity in front also raise a single
 * status-bar notification that opens TabBarActivity. Message builds the AlertDialog from its
 * content, MessageBuilder assembles a Message with options, a checkbox and a cancel listener, and
 * DoubleMessage replaces the dialog with a custom take/drop/view-board layout.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public enum Messenger implements BaseActivity.OnCurrentActivityChangedListener {
	INSTANCE;
	
	public static Messenger getInstance() {
		return INSTANCE;
	}
	
	/**
	 * A fixed notification id, so at most one urgent notification exists at a time and it can be
	 * cancelled by id.
	 */
	private static final int URGENT_NOTIFICATION = 1;
	
	/**
	 * Registration happens here, so the messenger only hears about activity changes after its
	 * first use.
	 */
	private Messenger() {
		BaseActivity.addOnCurrentActivityChangedListener(this);
	}
	
	/**
	 * Holds messages posted while no activity is current, in posting order, until the next
	 * onActivityDidAppear.
	 */
	private Queue<Message> delayedMessages = new LinkedList<Message>();
	
	public void postMessage(String title, String message) {
		postMessage(title, message, false);
	}
	
	public void postMessage(String title, String message, boolean isUrgent) {
		// A plain message has null options, so its dialog gets a single OK button.
		postMessage(new Message(title, message, null, null, null, null), isUrgent);
	}
	
	public void postMessage(Message message) {
		postMessage(message, false);
	}
	
	/**
	 * With an activity in front, the alert shows at once and nothing is queued. Otherwise the
	 * message is queued, and an urgent one also raises a notification.
	 */
	public void postMessage(Message message, boolean isUrgent) {
		Activity activity = BaseActivity.getCurrentActivity();
		if (activity != null) {
			presentMessageAsAlert(activity, message);
		} else {
			if (isUrgent) {
				// show notification in status bar as well
				NotificationManager notificationManager = (NotificationManager)BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(URGENT_NOTIFICATION);
				
				//TODO: generalize
				Notification notification = new Notification(R.drawable.ic_launcher, BaseApplication.getInstance().getString(R.string.app_name), System.currentTimeMillis());
				notification.defaults |= Notification.DEFAULT_SOUND;
				final Intent norificationIntent = new Intent(BaseApplication.getInstance(), TabBarActivity.class);
				final PendingIntent contentIntent = PendingIntent.getActivity(BaseApplication.getInstance(), 0, norificationIntent, 0);
				// The notification shows the message's title and text, and tapping it starts
				// TabBarActivity through the pending intent.
				notification.setLatestEventInfo(BaseApplication.getInstance(), message.title, message.message, contentIntent);
				notificationManager.notify(URGENT_NOTIFICATION, notification);
			}
			delayedMessages.offer(message);
		}
	}
	
	private void presentMessageAsAlert(Context context, Message message) {
		message.showDialog(context);
	}

	@Override
	public void onActivityDidAppear(Activity currentActivity) {
		((NotificationManager)BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(URGENT_NOTIFICATION);
		// The queue is copied and cleared before any dialog is shown. The loop therefore never
		// walks a collection that changes under it, and each queued message is shown once, oldest
		// first.
		List<Message> deliveredMessages = new ArrayList<Messenger.Message>(delayedMessages);
		delayedMessages.clear();
		for (Message message : deliveredMessages) {
			presentMessageAsAlert(currentActivity, message);
		}
	}

	@Override
	public void onActivityDidDisappear() { }	
	
	/**
	 * Dialog content that is fixed after creation, except threeButtons. Callers set threeButtons
	 * afterwards to let exactly three options become three buttons.
	 */
	public static class Message {
		private Message(String title, String message, List<Option> options, String checkboxTitle, OnCheckedChangeListener checkboxListener, OnCancelListener cancelListener) {
			super();
			this.title = title;
			this.message = message;
			// The list is copied, so options added to a builder afterwards do not change this
			// message. A null list stays null.
			this.options = options != null ? new ArrayList<Messenger.Option>(options) : null;
			this.checkboxListener = checkboxListener;
			this.checkboxTitle = checkboxTitle;
			this.cancelListener = cancelListener;
		}
		public final String title;
		public final String message;
		public final List<Option> options;
		public final String checkboxTitle;
		public final OnCheckedChangeListener checkboxListener;
		public final OnCancelListener cancelListener;
		public boolean threeButtons;
		
		/**
		 * A null list and an empty list both count as no options.
		 */
		private boolean hasOptions() { return options != null && options.size() > 0; }
		/**
		 * The checkbox is shown only when a listener is set, so a title without a listener is
		 * ignored.
		 */
		private boolean hasCheckbox() { return checkboxListener != null; }
		
		public void showDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			builder.setMessage(message);
			// Mapping: no options gives one OK button; one option gives the negative button; two
			// give negative then positive. Three with threeButtons give negative, neutral,
			// positive. Anything else becomes a single-choice list, shown without the message,
			// which an alert would show in the list's place.
			if (!hasOptions()) {
				builder.setNegativeButton(R.string.ok, null);
			} else if (options.size() == 1) {
				Option negativeOption = options.get(0);
				builder.setNegativeButton(negativeOption.title, negativeOption.listener);
			} else if (options.size() == 2) {
				Option negativeOption = options.get(0);
				Option positiveOption = options.get(1);
				builder.setNegativeButton(negativeOption.title, negativeOption.listener);
				builder.setPositiveButton(positiveOption.title, positiveOption.listener);
			} else if (threeButtons && options.size() == 3) {
				Option negativeOption = options.get(0);
				Option neutralOption = options.get(1);
				Option positiveOption = options.get(2);
				builder.setNegativeButton(negativeOption.title, negativeOption.listener);
				builder.setNeutralButton(neutralOption.title, neutralOption.listener);
				builder.setPositiveButton(positiveOption.title, positiveOption.listener);
			} else {
				// Four options, or three with threeButtons false, land here. No item is
				// preselected (-1). A tap passes the item's index as which to that option's
				// listener, then dismisses the dialog.
				builder.setMessage(null);
				String[] list = new String[options.size()];
				for (int i = 0; i < options.size(); ++i) {
					list[i] = options.get(i).title;
				}
				builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Option option = options.get(which);
						option.listener.onClick(dialog, which);
						dialog.dismiss();
					}
				});
			}
			
			// Without a cancel listener, the builder's default cancelable setting is left
			// unchanged.
			if (cancelListener != null) {
				builder.setCancelable(true);
				builder.setOnCancelListener(cancelListener);
			}
			final AlertDialog alert = builder.create();
			
			// The checkbox view is set on the created dialog before show, so it is part of the
			// dialog when it appears.
			if (hasCheckbox()) {
				CheckBox checkbox = (CheckBox) LayoutInflater.from(context).inflate(R.layout.alert_dialog_checkbox, null);
				checkbox.setText(checkboxTitle);
				checkbox.setOnCheckedChangeListener(checkboxListener);
				alert.setView(checkbox);
			}
			
			alert.show();
		}
	}
	
	/**
	 * Collects dialog parts. Options keep insertion order, which decides the button mapping, so
	 * the first one added becomes the negative button.
	 */
	public static class MessageBuilder {
		private String title;
		private String message;
		/**
		 * Starts empty rather than null, so a builder with no addOption call still yields a
		 * message with one OK button.
		 */
		private List<Option> options = new LinkedList<Messenger.Option>();
		private String checkboxTitle;
		private OnCheckedChangeListener checkboxListener;
		private OnCancelListener cancelListener;
		
		public MessageBuilder setTitle(String title) {
			this.title = title;
			return this;
		}
		public MessageBuilder setMessage(String message) {
			this.message = message;
			return this;
		}
		/**
		 * Each call appends one option. Duplicate names are not checked.
		 */
		public MessageBuilder addOption(String name, OnClickListener listener) {
			Option option = new Option(name, listener);
			options.add(option);
			return this;
		}
		public MessageBuilder addCheckbox(String title, OnCheckedChangeListener listener) {
			this.checkboxTitle = title;
			this.checkboxListener = listener;
			return this;
		}
		
		public MessageBuilder setCancelListener(OnCancelListener cancelListener) {
			this.cancelListener = cancelListener;
			return this;
		}
		
		public Message create() {
			// Later changes to this builder do not alter messages already created, because Message
			// copies the options.
			return new Message(title, message, options, checkboxTitle, checkboxListener, cancelListener);
		}
	}
	
	/**
	 * A Message with its own dialog. showDialog is overridden entirely, so the inherited option,
	 * checkbox and cancel handling is never used.
	 */
	public static class DoubleMessage extends Message {
		
		public final String pipCount;

		public final View.OnClickListener onTakeClicledListener;
		public final View.OnClickListener onDropClicledListener;
		public final View.OnClickListener onViewBoardClicledListener;

		public DoubleMessage(String title, String message, String pipCount,
				View.OnClickListener onTakeClicledListener,
				View.OnClickListener onDropClicledListener,
				View.OnClickListener onViewBoardClicledListener) {
			// The option list is empty and there is no checkbox or cancel listener. The override
			// reads only the inherited title and message.
			super(title, message, new LinkedList<Option>(), null, null,	null);

			this.pipCount = pipCount;
			this.onTakeClicledListener = onTakeClicledListener;
			this.onDropClicledListener = onDropClicledListener;
			this.onViewBoardClicledListener = onViewBoardClicledListener;
		}

		@Override
		public void showDialog(Context context) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			//view is being added to dialog :(
			final ViewGroup v = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.double_dialog, null);

			final TextView titleView = (TextView) v.findViewById(R.id.titleView);
			final Button takeButton = (Button) v.findViewById(R.id.takeButton);
			final Button dropButton = (Button) v.findViewById(R.id.dropButton);
			final Button viewTableButton = (Button) v.findViewById(R.id.viewBoardButton);
			final TextView pipCountView = (TextView) v.findViewById(R.id.pipCount);

			// Multiply colour filters tint the backgrounds of the take and drop buttons.
			takeButton.getBackground().setColorFilter(0x3300FF00, PorterDuff.Mode.MULTIPLY);
			dropButton.getBackground().setColorFilter(0x33FF0000, PorterDuff.Mode.MULTIPLY);
			
			builder.setView(v);
			
			final AlertDialog dialog = builder.create();
			
			// The dialog is shown before the listeners and texts are set. They go onto views the
			// dialog already holds, so they take effect at once.
			dialog.show();

			// The message text goes into the layout's titleView, since builder.setMessage is never
			// called.
			titleView.setText(message);
			
			// Each button dismisses the dialog first, then calls its listener with a null view, so
			// listeners must not use their argument.
			takeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onTakeClicledListener.onClick(null);
				}
			});

			dropButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onDropClicledListener.onClick(null);
				}
			});

			viewTableButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onViewBoardClicledListener.onClick(null);
				}
			});
			
			pipCountView.setText(pipCount);
		}
	}	
	
	/**
	 * The constructor is private, so options are created only through MessageBuilder.addOption.
	 */
	public static class Option {
		public final String title;
		public final OnClickListener listener;
		
		private Option(String title, OnClickListener listener) {
			super();
			this.title = title;
			this.listener = listener;
		}
	}
}
