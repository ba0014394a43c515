/*
 * A status bar view that shows the current game status message and, when the message calls for
 * one, an action button. It listens to one BaseGameState at a time. setState swaps the state and
 * shows that state's message. Attaching the view to a window registers its listener and detaching
 * removes it. Each later change arrives through onStatusMessageChanged and goes into
 * displayMessage. Button taps become calls on the click listener, chosen by the ButtonType picked
 * for the last shown message.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.OnStatusMessageChangedListener;

public class StatusLine extends RelativeLayout implements OnStatusMessageChangedListener {
    private FrameLayout mainLineContainer;
    private TextView mainLine;
    private Button button;

    /**
     * Last message passed to displayMessage, kept so it can be shown once the child views exist
     * after inflation.
     */
    private CharSequence message;
    private BaseGameState state;
    /**
     * True between startListening and stopListening even when no state is set; it keeps the view
     * from registering or unregistering twice.
     */
    private boolean isListeningToState;

    /**
     * Set only from the last non-empty message, so an empty message leaves the old type in place
     * while the button is hidden.
     */
    private ButtonType buttonType;

    protected OnStatusLineButtonClickListener onStatusLineButtonClickListener;

    public StatusLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mainLineContainer = (FrameLayout) findViewById(R.id.mainLineContainer);
        this.mainLine = (TextView) findViewById(R.id.mainLine);
        this.button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped unless both a button type and a listener are set; each type
                // calls its own matching callback.
                if(buttonType != null && onStatusLineButtonClickListener != null) {
                    switch (buttonType) {
                        case UNDO:
                            onStatusLineButtonClickListener.onUndoClicked();
                            break;

                        case START:
                            onStatusLineButtonClickListener.onStartClicked();
                            break;

                        case NEWGAME:
                            onStatusLineButtonClickListener.onNewGameClicked();
                            break;

                        case CONTINUE:
                            onStatusLineButtonClickListener.onContinueClicked();
                            break;

                        case SHOW:
                            onStatusLineButtonClickListener.onShowClicked();
                            break;

                        default:
                            break;
                    }
                }
            }
        });

        // A message given before inflation was only stored, so it is applied here; in the layout
        // editor this replay is skipped.
        if(!isInEditMode()) {
            displayMessage(this.message);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startListening();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopListening();
    }

    public BaseGameState getState() {
        return state;
    }

    public void displayMessage(int res) {
        displayMessage(getContext().getString(res));
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

    }

    public void displayMessage(CharSequence message) {
        this.message = message;
        // Before inflation the child views are null, so the message is only stored and shown later
        // from onFinishInflate.
        if(mainLine != null) {
            if (TextUtils.isEmpty(message)) {
                mainLine.setText("");
                this.button.setVisibility(GONE);
            } else {
                // When the message maps to a button type, the button shows that type's text and
                // the line shows the text returned by messageWithoutButton; otherwise the whole
                // message goes on the line and the button is hidden.
                buttonType = ButtonType.buttonTypeForMessage(message);
                if (buttonType != null) {
                    this.button.setVisibility(VISIBLE);
                    this.button.setText(buttonType.text);
                    mainLine.setText(buttonType.messageWithoutButton(message));
                } else {
                    mainLine.setText(message);
                    this.button.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * The state must not be null. Unregistering from the old state first keeps this view from
     * hearing messages from two states. A detached view registers when it is attached.
     */
    public void setState(BaseGameState state) {
        // Clearing the flag here lets the following startListening register on the new state, even
        // when the view was attached with no state yet.
        stopListening();
        this.state = state;
        displayMessage(state.getStatusMessage());
        if (getWindowToken() != null)
            startListening();
    }

    private void startListening() {
        // Repeated calls do nothing while the flag is set, so the state never holds this view
        // twice.
        if(!this.isListeningToState) {
            this.isListeningToState = true;
            if(this.state != null) {
                this.state.addOnStatusMessageChangedListener(this);
            }
        }
    }

    private void stopListening() {
        if(this.isListeningToState) {
            this.isListeningToState = false;
            if(this.state != null) {
                this.state.removeOnStatusMessageChangedListener(this);
            }
        }
    }

    /**
     * Color and size go to both the line and the button so they match; these setters need
     * inflation to have run first.
     */
    public void setTextColor(int color) {
        this.mainLine.setTextColor(color);
        this.button.setTextColor(color);
    }

    public float getTextSize() {
        return mainLine.getTextSize();
    }

    public void setTextSize(float size) {
        mainLine.setTextSize(size);
        button.setTextSize(size);
    }

    @Override
    public void onStatusMessageChanged(String newStatusMessage) {
        displayMessage(newStatusMessage);
    }

    public interface OnStatusLineButtonClickListener {
        void onUndoClicked();
        void onStartClicked();
        void onContinueClicked();
        void onNewGameClicked();
        void onShowClicked();
    }

    public OnStatusLineButtonClickListener getOnStatusLineButtonClickListener() {
        return onStatusLineButtonClickListener;
    }

    public void setOnStatusLineButtonClickListener(
            OnStatusLineButtonClickListener onStatusLineButtonClickListener) {
        this.onStatusLineButtonClickListener = onStatusLineButtonClickListener;
    }
}
