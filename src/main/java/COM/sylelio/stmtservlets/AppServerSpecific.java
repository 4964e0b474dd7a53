package COM.sylelio.stmtservlets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** App server specific functions are defined here:
* getting a bean other than results bean to the JSP page, and jumping to another page (using redirect).
*/
public class AppServerSpecific
{        
/** Set a bean so it can be used by a JSP */
    public final static void setBeanForJSP(HttpServletRequest request, HttpServletResponse response, String szBeanName, Object bean) throws Exception
    {   
       HttpSession session = request.getSession(false);
       session.setAttribute(szBeanName, bean);
    }
    
   /** Jump another page using a redirect */
       public final static void forwardToPage(HttpServletRequest request, HttpServletResponse response, String szPage) throws Exception
    {
        response.sendRedirect(szPage);
    }
}
