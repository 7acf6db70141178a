package com.elvalio.itelmobiledialer.mobilemoney;

import java.util.ArrayList;

final class BankList {

	/**
	 * 
	 * * Bank List Format* Total length, Currency, Repeat(Operator Name, {repeat(Topup 
		Name)}) 
	 * 
	 */
	
	public String currency = "";
	public ArrayList<String> operatorNames  = new ArrayList<String>() ;
	public ArrayList< ArrayList<String> >  topUpNamesByOperator = 
		new ArrayList< ArrayList<String> >() ;
}
