/*
 * Holds a fixed list of command names and copies them, in array order, into a Vector when
 * loadTable runs; vCommandTable stays null until then.
 */
package COM.sylelio.stmtservlets;

import java.util.Vector;

public class CommandTable {
	Vector vCommandTable;
	
	static String szaCommands[] = {
		"FileBrowser",
		"StatementNav",
		"Search",
		"Prefs",
		"AdminPrefs",
		"Logon",
		"MainMenu",
		"Logoff",
		"PreLogon",
		"DBAdd",
		"DBDel",
		"DBUpdate",
		"DBQuery",
		"NCPickRep",
		"CloseDocs", 
		"GetNote",
		"SetNote",
		"SWSPickBroker",
		"ChangePW",
		"Call",
		"Keywords",
		"BatchExport",
		"Test",
		"ResultsPage",
		"DBDelConfirm",
		"PostLogon",
		"ContentSearch",
		"ForgotPassword",
		"ForgotPwAnswer",
		"ChangeEmailQA",
		"DBUpdateNamePairs",
		"DBResetPassword",
		"ChangePWPlus",
		"GetUserInfo",
		"DBPWUnlock",
		"ResultsCSV",
		"BatchGlobEmail",
		"Enroll",
		"SelfEdit",
		"AddAnnotation",
		"BatchDSAEZ",
		"BatchExportZip",
		"GetCheck",
		"AddSticky",
		"GetLog",
		"BatchExportChunk",
		"DISSO_Logout",
		"SegmentedKeywordSearch",
		"Stats"
	};
	
	boolean loadTable()
	{
		int nCounter = 0;
		
		// A new Vector on each call means repeated loads never duplicate entries.
		vCommandTable = new Vector();
		
		for(nCounter=0;nCounter<szaCommands.length;nCounter++){
			vCommandTable.addElement(szaCommands[nCounter]);
		}
		// After the loop nCounter equals szaCommands.length, so success means more than one
		// command was copied.
		if(nCounter>1) {
			return true;				
		}
		else {
			return false;
		}
	}

}
