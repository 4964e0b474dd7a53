package COM.sylelio.stmtservlets;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** A session backed by a map and a request holding it, for calling the program's helpers directly. */
class Fakes
{
    static HttpSession session(Map session)
    {
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class },
            (proxy, method, args) -> method.getName().equals("getAttribute") ? session.get(args[0])
                : method.getName().equals("setAttribute") ? session.put(args[0], args[1]) : null);
    }

    /** Session settings naming the test database under the config prefix (LGDB, LOGS, ...). */
    static Map database(String szPrefix)
    {
        Map session = new HashMap();
        session.put(szPrefix + "_URL", "jdbc:mariadb://127.0.0.1:3306/stmt?nullDatabaseMeansCurrent=true");
        session.put(szPrefix + "_DRIVER", "org.mariadb.jdbc.Driver");
        session.put(szPrefix + "_USERNAME", "stmt");
        session.put(szPrefix + "_PASSWORD", "stmt");
        return session;
    }

    /** A request whose every parameter is szParam. */
    static HttpServletRequest request(String szParam, Map session)
    {
        HttpSession httpSession = session(session);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class }, (proxy, method, args) ->
                method.getName().equals("getSession") ? httpSession
                : method.getName().equals("getParameter") ? szParam : null);
    }
}
