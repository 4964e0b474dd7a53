/*
 * Authenticates a user against an LDAP directory and reports which allowed group the user belongs
 * to. Connection settings come from session attributes or from the no-argument constructor, with
 * the host and search base overridable through authenticate(). Each public check builds a list of
 * allowed groups and calls authenticateGetGroup(). That method finds the user's DN with a service
 * bind, checks the password by binding as that DN, then searches the user's groups. The static
 * group and drawer vectors are shared by every instance and are filled by loadGroupsDB(), which
 * must run before authenticateGroupDB() has a group list to check.
 */
package COM.sylelio.stmtservlets;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LDAPSecurity
{
	/**
	 * These three vectors run in parallel, one element per LDAP_GROUPS row at the same index: the
	 * group name, its full drawers string, and the first comma-separated drawer of that string.
	 */
	static Vector s_vGroups = null;
	static Vector s_vDrawerAccess = null;
	static Vector s_vSetDrawer = null;
	
	
	/**
	 * The no-argument constructor leaves host, search base and group null; authenticate() sets
	 * host and search base before searching.
	 */
	String m_szHost;
	String m_szSearchBase;
	String m_szGroup;
	int m_nPort;
	String m_szLoginDN;
	String m_szLoginPassword;
	/**
	 * Both filters are templates: [USERNAME] (and [DN] in the group filter) is replaced with an
	 * escaped value before each search.
	 */
	String m_szUidSearchFilter;
	String m_szGroupSearchFilter;
	
	/**
	 * A missing, non-numeric or non-positive port attribute leaves the default port: "636" gives
	 * 636, while "0" or null (parseInt throws and the throw is swallowed) keep it.
	 */
	public LDAPSecurity(HttpSession session)
	{
		m_szHost = (String)session.getAttribute("LDAP_SECURITY_HOST");
		m_szSearchBase = (String)session.getAttribute("LDAP_SECURITY_SEARCHBASE");
		m_szGroup = (String)session.getAttribute("LDAP_SECURITY_GROUP");
		m_nPort = LDAPConnection.DEFAULT_PORT;
		int nSetPort = -1;
		try
		{
			nSetPort = Integer.parseInt( (String)session.getAttribute("LDAP_SECURITY_PORT") );
		}
		catch (Exception e) { }
		if (nSetPort > 0)
			m_nPort = nSetPort;
		m_szLoginDN = (String)session.getAttribute("LDAP_LOGIN_DN");
		m_szLoginPassword = (String)session.getAttribute("LDAP_LOGIN_PASSWORD");
		m_szUidSearchFilter = (String)session.getAttribute("LDAP_UID_SEARCH_FILTER");
		if (m_szUidSearchFilter == null)
			m_szUidSearchFilter = "(uid=[USERNAME])";
		m_szGroupSearchFilter = (String)session.getAttribute("LDAP_GROUP_SEARCH_FILTER");
		if (m_szGroupSearchFilter == null)
			m_szGroupSearchFilter = "(&(memberUid=[USERNAME])(objectclass=posixGroup))";
	}
	
	/**
	 * With a null login DN and password, the first bind in authenticateGetGroup() is anonymous.
	 */
	public LDAPSecurity()
	{
		m_nPort = LDAPConnection.DEFAULT_PORT;
		m_szLoginDN = null;
		m_szLoginPassword = null;
		m_szUidSearchFilter = "(uid=[USERNAME])";
		m_szGroupSearchFilter = "(&(memberUid=[USERNAME])(objectclass=posixGroup))";
	}
	
	/**
	 * Synchronized and static, so two reloads cannot interleave their writes to the shared
	 * vectors. The vectors are replaced before the query runs, so a failure part way leaves them
	 * holding only the rows read before it.
	 */
	public final static synchronized boolean loadGroupsDB(HttpServletRequest request, HttpServletResponse response)
	{
		DBConnection dbc = null;
		try
		{
			request.getSession(false);
			
			dbc = SessionManager.dbManager.getDBConnection(request,response,"LGDB",true);
			if (dbc == null)
			{
				System.out.println("LDAP loadGroupsDB() ERROR - DBManager.openDB() returned -1");
				return false;
			}
			
			s_vGroups = new Vector();
			s_vDrawerAccess = new Vector();
			s_vSetDrawer = new Vector();
			String szQuery = "SELECT * FROM LDAP_GROUPS";
			ResultSet rs = dbc.executeQuery(szQuery);
			while (rs.next())
			{
				String szGroup = rs.getString("ldap_group");
				s_vGroups.addElement(szGroup);
				
				String szDrawers = rs.getString("drawers");
				s_vDrawerAccess.addElement(szDrawers);
				
				// Only the first drawer is kept, so "A,B" stores "A". An empty drawers value makes
				// nextToken() throw; the catch below then returns false.
				StringTokenizer tokenizer = new StringTokenizer(szDrawers,",");
				String szDrawer = tokenizer.nextToken();
				s_vSetDrawer.addElement(szDrawer);
			}
			
			System.out.println("LDAP loadGroupsDB() - Read " + s_vGroups.size() + " groups");
		}
		catch (Exception e)
		{
			System.out.println("LDAP loadGroupsDB() ERROR - " + e);
			return false;
		}
		finally
		{
			// The connection is released on success, on the early null return and on any
			// exception.
			if (dbc != null)
				dbc.cleanup();
		}
		return true;
	}
	
	/**
	 * Checks only the single group named in the session; true means that group, at index 0,
	 * matched.
	 */
	public boolean authenticateSingleGroup(String szUsername, String szUserPassword)
	{
		Vector vGroups = new Vector();
		vGroups.addElement(m_szGroup);
		
		int nMatchingGroup = authenticateGetGroup(szUsername,szUserPassword,vGroups);
		if (nMatchingGroup != -1)
			return true;
		return false;
	}
	
	/**
	 * Overwrites this instance's host and search base, so later calls on the same object use them
	 * too.
	 */
	public boolean authenticate(String szHost, String szSearchBase,
		String szGroup,String szUsername,String szUserPassword)
	{
		m_szHost = szHost;
		m_szSearchBase = szSearchBase;
		
		Vector vGroups = new Vector();
		vGroups.addElement(szGroup);
		
		int nMatchingGroup = authenticateGetGroup(szUsername,szUserPassword,vGroups);
		if (nMatchingGroup != -1)
			return true;
		return false;
	}
	
	/**
	 * The returned index points into s_vGroups, so the caller can read s_vDrawerAccess and
	 * s_vSetDrawer at the same index; -1 means denied.
	 */
	public int authenticateGroupDB(String szUsername, String szUserPassword)
	{
		return authenticateGetGroup(szUsername,szUserPassword,s_vGroups);
	}
	
	// Escapes the LDAP filter special characters (RFC 4515) in a value
	private static String escapeFilterValue(String szValue)
	{
		if (szValue == null)
			return null;
		// Each special character becomes a backslash and two hex digits, e.g. "a*(b" becomes
		// "a\2a\28b"; all other characters pass through.
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<szValue.length();i++)
		{
			char c = szValue.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*':  sb.append("\\2a"); break;
				case '(':  sb.append("\\28"); break;
				case ')':  sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}
	
	// Returns the index of the first allowed group the user belongs to, or -1
	private int authenticateGetGroup(String szUsername, String szUserPassword,Vector vAllowedGroups)
	{
		// Every failure path returns -1: user not found, empty or wrong password, no shared group,
		// or any LDAPException.
		int searchScope = LDAPConnection.SCOPE_SUB;
		int ldapVersion = LDAPConnection.LDAP_V3;
		String binduser = null;
		String searchFilter = null;
		// The first search needs only the DN, so no attributes are requested; the same array is
		// switched to "cn" for the group search.
		String[] searchAttr = { LDAPConnection.NO_ATTRS };

		LDAPConnection lc = new LDAPConnection();
		// The password is checked on lc2, so lc keeps its service identity for the later group
		// search.
		LDAPConnection lc2 = new LDAPConnection();
		
		int nMatchingGroup = -1;
		System.out.println("LDAP authenticateGetGroup() - checking Uid = " + szUsername);
		
		try
		{
			lc.connect( m_szHost, m_nPort );
			lc.bind(ldapVersion,m_szLoginDN,m_szLoginPassword);
			searchFilter = m_szUidSearchFilter;
			// Escaping keeps filter characters in the username from changing the filter: "j*"
			// gives "(uid=j\2a)" with the default template.
			searchFilter = MiscFunctions.stringReplace(searchFilter,"[USERNAME]",escapeFilterValue(szUsername));
			searchAttr[0] = LDAPConnection.NO_ATTRS;
			
			String szDN = null;
			LDAPSearchResults searchResults = lc.search(m_szSearchBase,
                                           searchScope, searchFilter,
                                           searchAttr, false);
			
			// Only the first matching entry's DN is used; further matches are ignored.
			if ( searchResults.hasMore() )
			{
				LDAPEntry nextEntry = searchResults.next();
				szDN = nextEntry.getDN();
			}
			
			if (szDN != null)
			{
				// verify the user's password by binding as the user on a second connection
				lc2.connect( m_szHost, m_nPort );
				boolean bBound = false;
				try
				{
					// an empty password would make this an unauthenticated bind, so it is never sent
					if (szUserPassword != null && szUserPassword.length() > 0)
					{
						lc2.bind( ldapVersion, szDN, szUserPassword );
						bBound = true;
					}
				}
				catch (LDAPException e)
				{
					System.out.println("LDAP authenticateGetGroup() - Trying to bind user/pass - " + e);
				}
				
				// This is false both when the bind failed and when the empty-password bind was
				// skipped, so both cases are denied. A bind that failed has thrown; lc2.isBound()
				// can still read false for a moment after a bind that succeeded.
				if ( bBound )
				{
					searchFilter = m_szGroupSearchFilter;
					searchFilter = MiscFunctions.stringReplace(searchFilter,"[USERNAME]",escapeFilterValue(szUsername));
					// The DN is escaped as a filter value too, because it is placed inside the
					// group filter.
					searchFilter = MiscFunctions.stringReplace(searchFilter,"[DN]",escapeFilterValue(szDN));
					searchAttr[0] = "cn";
					
					Vector vUserGroups = new Vector();
                                        // The group search runs on lc, bound as the service
                                        // account, not on the user's connection.
                                        searchResults = lc.search(m_szSearchBase,
                                           searchScope, searchFilter,
                                           searchAttr, false);
					
					System.out.print("LDAP authenticateGetGroup() - User groups:  ");
					while ( searchResults.hasMore() )
					{
						LDAPEntry nextEntry = searchResults.next();
						LDAPAttribute attribute = nextEntry.getAttribute("cn");
						String szGroup = attribute.getStringValue();
						vUserGroups.addElement(szGroup);
						System.out.print(szGroup + "  ");
					}
					System.out.println();
					
					// The result follows the order of the allowed list, not the directory's:
					// allowed [admins, users] with user groups [users, admins] returns 0. Names
					// must match exactly, since Vector.indexOf uses equals.
					for (int i=0;i<vAllowedGroups.size();i++)
					{
						String szGroup = (String)vAllowedGroups.elementAt(i);
						int nFound = vUserGroups.indexOf(szGroup);
						if (nFound != -1)
						{
							nMatchingGroup = i;
							System.out.println("LDAP authenticateGetGroup() - match! - " + szGroup);
							break;
						}
					}
				}
				else
				{
					System.out.println("LDAP authenticateGetGroup() - User password is wrong - DENYING");
				}
			}
			else
			{
				System.out.println("LDAP authenticateGetGroup() - Uid not found! - DENYING");
			}
		}
		catch (LDAPException e)
		{
			System.out.println("LDAP authenticateGetGroup() ERROR - " + e);
		}
		finally
		{
			// both connections are closed whatever happened (closing one never connected does nothing)
			try { lc2.disconnect(); } catch (LDAPException e) { }
			try { lc.disconnect(); } catch (LDAPException e) { }
		}
		
		System.out.println("LDAP authenticateGetGroup() - returning " + nMatchingGroup);
		return nMatchingGroup;
	}
	
	/**
	 * Debug dump: binds anonymously on the default port, asks for all attributes, and prints each
	 * entry's DN with its attribute names and values. Entries whose retrieval throws are skipped.
	 */
	public static void search(String szHost, String szSearchBase, String szSearchFilter)
	{
		int ldapPort = LDAPConnection.DEFAULT_PORT;
		int ldapVersion = LDAPConnection.LDAP_V3;
		
		String[] szaSearchAttr = { "*" };
		
		String binduser = null;
		
		String loginDN = null;
		String password = null;
		
		LDAPConnection lc = new LDAPConnection();
		
		System.out.println();
		
		try
		{
			lc.connect( szHost, ldapPort );
			
			lc.bind(ldapVersion,loginDN,password);
			
			LDAPSearchResults searchResults = lc.search(szSearchBase,
                                                    LDAPConnection.SCOPE_SUB,
                                                    szSearchFilter,
                                                    szaSearchAttr,
                                                    false);
			
			if ( searchResults.hasMore() )
			{
				while ( searchResults.hasMore() )
				{
					LDAPEntry nextEntry = null;
					try
					{
						nextEntry = searchResults.next();
					}
					catch(LDAPException e)
					{
						continue;
					}
					System.out.println(nextEntry.getDN());
					
					LDAPAttributeSet attributeSet = nextEntry.getAttributeSet();
					Iterator allAttributes = attributeSet.iterator();
					while(allAttributes.hasNext())
					{
						LDAPAttribute attribute = (LDAPAttribute)allAttributes.next();
						String attributeName = attribute.getName();
						Enumeration allValues = attribute.getStringValues();
						System.out.println("    " + attributeName);
						if(allValues != null)
						{
							while(allValues.hasMoreElements())
							{
								String Value = (String)allValues.nextElement();
								System.out.println("        " + Value);
							}
						}
					}
				}
				System.out.println();
			}
			
			lc.disconnect();
		}
		catch (LDAPException e)
		{
			System.out.println("LDAPSecurity ERROR - " + e);
		}
	}
	
	public static void main(String[] args)
	{
		String szLDAPHost = "ldap.corp.example";
		String szLDAPSearchBase = "dc=example,dc=com";
		
		// The search filter is the first command-line argument, so at least one argument is
		// required.
		String szSearchFilter = args[0];

		search(szLDAPHost,szLDAPSearchBase,szSearchFilter);
		
		
	}
	
	
	
}
