/*
 * Plain mutable holder for account details; all fields are public and set by callers.
 */
package com.syvavex.base.httpserver;

public class HTTPUserInfo {
    public boolean bonusTickets;
    public String userName;
    public String uid;
    public Float accountBalance;
    public boolean badGuy;
	public boolean isVip;
}
