/*
 * Collects this machine's ESN and prints its hashed string, then passes that string back to
 * matchEsn, which collects again and prints whether it matches.
 */
package com.prirarix.pctool.license.esn;

import java.io.IOException;

import javax.xml.bind.ValidationException;

public class EsnDemo {
	
    public static void main(String[] args) throws IOException, ValidationException {
		EsnManager esnManager = EsnManager.getInstance();	

		EsnObj collectEsn = esnManager.collectEsn();
		String esnNumber = collectEsn.toString();
		System.out.println(new StringBuilder("esnNumber = ").append(esnNumber).toString());
		
		System.out.println(esnManager.matchEsn(esnNumber));
	}
}
