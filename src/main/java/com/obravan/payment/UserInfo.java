/*
 * Holds per-user numbers: member id, experience, pay amount, registration days, login days and
 * rounds. The constructor sets them all together and setters change them one at a time. No value
 * is checked, so negative values are kept as given.
 */
package com.obravan.payment;

public class UserInfo {
	private int memberId = 0;
	private int exp = 0;
	/**
	 * Stored as a float, unlike OrderInfo.payAmount, which is a double.
	 */
	private float payAmount = 0;
	private int registerDays = 0;
	private int loginDays = 0;
	private int rounds = 0;
	
	public UserInfo(int memberId, int exp, float payAmount, int registerDays, int loginDays, int rounds) {
		this.memberId = memberId;
		this.exp = exp;
		this.payAmount = payAmount;
		this.registerDays = registerDays;
		this.loginDays = loginDays;
		this.rounds = rounds;
	}
	
	public int getMemberId() {
		return memberId;
	}
	
	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}
	
	public int getExp() {
		return exp;
	}
	
	public void setExp(int exp) {
		this.exp = exp;
	}
	
	public float getPayAmount() {
		return payAmount;
	}
	
	public void setPayAmount(float payAmount) {
		this.payAmount = payAmount;
	}
	
	public int getRegisterDays() {
		return registerDays;
	}
	
	public void setRegisterDays(int registerDays) {
		this.registerDays = registerDays;
	}
	
	public int getLoginDays() {
		return loginDays;
	}
	
	public void setLoginDays(int loginDays) {
		this.loginDays = loginDays;
	}
	
	public int getRounds() {
		return rounds;
	}
	
	public void setRounds(int rounds) {
		this.rounds = rounds;
	}
}
