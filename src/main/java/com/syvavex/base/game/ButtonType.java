/*
 * Maps status-line messages to button kinds. Each constant holds its keyword, a pattern around it
 * and its localized label. buttonTypeForMessage returns the first match, and messageWithoutButton
 * cuts the keyword out.
 */
package com.syvavex.base.game;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Тип кнопки в статусной линии */
public enum ButtonType {
	UNDO("UNDO", R.string.BTN_UNDO), 
	START("START", R.string.BTN_START), 
	NEWGAME("NEW GAME", R.string.BTN_NEWGAME), 
	CONTINUE("CONTINUE", R.string.BTN_CONTINUE), 
	SHOW("SELECT", R.string.BTN_SELECT);

	public final String name;
	public final Pattern p;
	public final String text;

	ButtonType(String name, int id) {
		this.name = name;
		// At least one character must come before the keyword. "Press START now" splits into
		// "Press " and " now", while "START now" does not match.
		p = Pattern.compile("(.+)" + name + "(.*)");
		text = BaseApplication.getInstance().getString(id);
	}

	/** Пытается определить тип кнопки по сообщению в статус-линии */
	public static ButtonType buttonTypeForMessage(CharSequence msg) {
		// Constants are tried in declaration order; null means no keyword matched.
		for (int i = 0; i < values().length; i++) {
			Matcher m = values()[i].p.matcher(msg);
			if (m.find()) {
				return values()[i];
			}
		}
		return null;
	}

	/** Убирает имя кнопки из сообщения */
	public CharSequence messageWithoutButton(CharSequence msg) {
		Matcher m = this.p.matcher(msg);
		if (m.find()) {
			return m.group(1) + m.group(2);
		}
		return msg;
	}
}
